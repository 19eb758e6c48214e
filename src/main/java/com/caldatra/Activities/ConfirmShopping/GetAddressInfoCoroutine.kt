/*
 * Suspending wrapper with the same body: it only calls getCheckoutInfo.
 */
package com.caldatra.Activities.ConfirmShopping

import com.caldatra.Activities.Checkout.QuickShoppingActivity

internal suspend fun QuickShoppingActivity.getAddressInfoCoroutine() {
    this.getCheckoutInfo()
}
