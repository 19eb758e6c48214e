/*
 * Runs only after the activity's cellphone check. If it passes, shopping finishes when an address
 * is selected or the shipping method equals 3. If it fails, CheckYourCellphoneActivity opens for a
 * result tagged with the activity's CHECK_CELLPHONE code.
 */
package com.caldatra.Activities.ConfirmShopping

import com.caldatra.Activities.Checkout.QuickShoppingActivity
import android.content.Intent
import com.caldatra.Activities.OnBoarding.CheckYourCellphoneActivity

internal class FastShoppingActivityOnCreate18Lambda1(private val activity: QuickShoppingActivity) {
    suspend fun run() {
        if (activity.checkCellphone()){
            if(activity.addressSelected != null){
                val lat = activity.addressSelected!!.lat
                val lng = activity.addressSelected!!.lng
                activity.finishShopping()
            }else if (activity.shippingMethodSelected == 3){
                activity.finishShopping()
            }
        }else{
            var intent = Intent(activity, CheckYourCellphoneActivity::class.java)
            // If CheckYourCellphoneActivity is already in the task, the activities above it close
            // and it comes to the front.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity.startActivityForResult(intent,activity.CHECK_CELLPHONE)
        }
    }
}
