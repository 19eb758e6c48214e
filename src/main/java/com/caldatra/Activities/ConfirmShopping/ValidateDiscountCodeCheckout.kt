/*
 * Forwards the given coupon code unchanged and untrimmed to getCheckoutInfo.
 */
package com.caldatra.Activities.ConfirmShopping

internal suspend fun ConfirmShoppingActivity.validateDiscountCodeCheckout(couponCode: String) {
    getCheckoutInfo(couponCode)
}
