/*
 * Decides the next checkout step once a payment method is picked: it finishes or bills when the
 * cellphone is validated, and otherwise launches the cellphone check.
 */
package com.caldatra.Activities.ConfirmShopping

import android.content.Intent
import com.caldatra.Activities.OnBoarding.CheckYourCellphoneActivity

internal suspend fun ConfirmShoppingActivity.paymentMethodSelected() {
    // Cellphone already validated: go on with the selected payment method
    if (validationCellphone) {
        // Payment method id 2 skips billing, and any other id requests a bill first.
        if (objectPaymentMethod.getInt("id") == 2) {
            finishShopping()
        } else {
            requestBill()
        }
    } else {
        val intentCheckYourCellphoneActivity =
            Intent(this, CheckYourCellphoneActivity::class.java)
        intentCheckYourCellphoneActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivityForResult(intentCheckYourCellphoneActivity, CHECK_CELLPHONE)
    }
}
