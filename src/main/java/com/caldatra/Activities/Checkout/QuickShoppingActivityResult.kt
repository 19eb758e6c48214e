/*
 * Handles the location returned to the checkout screen. It reads "lat" and "lng" extras and passes
 * them to the owner's updateAddress. On success it copies them into addressSelected and finishes
 * shopping; otherwise it shows a short error snackbar.
 */
package com.caldatra.Activities.Checkout

import android.content.Intent
import android.view.View
import com.caldatra.R
import com.google.android.material.snackbar.Snackbar

suspend fun handleActivityResult(owner: QuickShoppingActivity, data: Intent?) {
    // Bundle.getDouble gives 0.0 for a missing key, but the safe calls yield null when data or its
    // extras are null.
    val latitude = data?.getExtras()?.getDouble("lat")
    val longitude = data?.getExtras()?.getDouble("lng")
    if (owner.updateAddress(latitude, longitude)) {
        owner.addressSelected!!.lat = latitude!!
        owner.addressSelected!!.lng = longitude!!
        owner.finishShopping()
    } else {
        Snackbar.make(
            owner.findViewById<View>(android.R.id.content), owner.getString(R.string.unexpected_error),
            Snackbar.LENGTH_SHORT
        ).show()
    }
}
