package com.caldatra.Activities.ConfirmShopping

/**
 * Only delegates to getCheckoutInfo; callers launch it from a coroutine.
 */
internal suspend fun FastShoppingActivity.checkoutInfoCoroutine() {
    this.getCheckoutInfo()
}
