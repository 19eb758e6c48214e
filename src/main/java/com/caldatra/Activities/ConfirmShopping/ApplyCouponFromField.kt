/*
 * Reads the coupon field's text, trims surrounding whitespace, and passes it to getCheckoutInfo.
 */
package com.caldatra.Activities.ConfirmShopping

import android.widget.EditText
import com.caldatra.R

internal suspend fun ConfirmShoppingActivity.applyCouponFromField() {
    val code = findViewById<EditText>(R.id.tvCoupon).text.toString().trim()
    getCheckoutInfo(code)
}
