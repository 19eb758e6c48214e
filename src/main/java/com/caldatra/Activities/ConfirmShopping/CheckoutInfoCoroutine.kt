/*
 * Suspending wrapper that does nothing but call the activity's getCheckoutInfo.
 */
package com.caldatra.Activities.ConfirmShopping

import com.caldatra.Activities.Checkout.QuickShoppingActivity

internal suspend fun QuickShoppingActivity.checkoutInfoCoroutine() {
    this.getCheckoutInfo()
}
