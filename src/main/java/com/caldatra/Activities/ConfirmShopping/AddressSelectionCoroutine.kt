/*
 * Applies the address picked at a list position: stores it, rebuilds the service client for its
 * zip and reloads location products on the main thread.
 */
package com.caldatra.Activities.ConfirmShopping

import com.caldatra.Activities.Checkout.QuickShoppingActivity
import com.caldatra.Network.AdminServices
import com.caldatra.Network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal fun QuickShoppingActivity.addressSelectionCoroutine(model: Int) {
    if (address.size > 0) {
        addressSelected = address[model]
        // The service client is rebuilt for the zip code of the chosen address
        retrofitClient = RetrofitClient.buildService(AdminServices::class.java, this, addressSelected!!.zip)
        GlobalScope.launch(Dispatchers.Main) { locationsProducts() }
    }

    // Runs even with no addresses, but never while firstEntry is true.
    if (!firstEntry) GlobalScope.launch(Dispatchers.Main) { checkoutInfoCoroutine() }
}
