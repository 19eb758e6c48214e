/*
 * Applies a chosen delivery address: if addresses exist, stores the picked one, rebuilds the
 * AdminServices client with its zip and reloads location products; after the first entry it also
 * refetches checkout info.
 */
package com.caldatra.Activities.Checkout

import com.caldatra.Network.AdminServices
import com.caldatra.Network.RetrofitClient

internal suspend fun QuickShoppingActivity.onAddressItemSelected(position: Int) {
    // position indexes address directly, so it must be within range; an empty list skips the
    // rebuild.
    if (address.size > 0) {
        addressSelected = address[position]
        retrofitClient = RetrofitClient.buildService(
            AdminServices::class.java,
            this,
            addressSelected!!.zip,
        )
        locationsProducts()
    }

    if (!firstEntry) {
        getCheckoutInfo()
    }
}
