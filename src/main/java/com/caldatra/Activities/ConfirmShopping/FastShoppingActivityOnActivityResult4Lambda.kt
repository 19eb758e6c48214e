/*
 * Reads lat and lng from a returned result, asks the activity to update its address with them, and
 * on success copies them into the selected address and finishes shopping; on failure it shows a
 * short error snackbar.
 */
package com.caldatra.Activities.ConfirmShopping

import com.caldatra.Activities.Checkout.QuickShoppingActivity
import android.content.Intent
import com.caldatra.R
import com.google.android.material.snackbar.Snackbar

internal class FastShoppingActivityOnActivityResult4Lambda(private val data: Intent?,private val activity: QuickShoppingActivity) {
    suspend fun run() {
        // When extras exist but lack the key, getDouble gives 0.0; the value is null only when
        // data or its extras are null.
        var lat:Double? = data?.extras?.getDouble("lat")
        var lng:Double? = data?.extras?.getDouble("lng")
        if(activity.updateAddress(lat,lng)){
            activity.addressSelected!!.lat = lat!!
            activity.addressSelected!!.lng = lng!!
            activity.finishShopping()
        }else{
            Snackbar.make(activity.findViewById(android.R.id.content), activity.getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
        }
    }
}
