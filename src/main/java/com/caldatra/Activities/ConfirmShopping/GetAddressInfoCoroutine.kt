package com.caldatra.Activities.ConfirmShopping

/**
 * Same delegation as checkoutInfoCoroutine; both end in getCheckoutInfo.
 */
internal suspend fun FastShoppingActivity.getAddressInfoCoroutine() {
    this.getCheckoutInfo()
}
