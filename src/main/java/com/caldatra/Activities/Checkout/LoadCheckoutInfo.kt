/*
 * Suspending extension that loads checkout info by delegating to getCheckoutInfo.
 */
package com.caldatra.Activities.Checkout

internal suspend fun QuickShoppingActivity.loadCheckoutInfo() {
    getCheckoutInfo()
}
