/*
 * Suspending extension that refreshes checkout data by calling getCheckoutInfo again.
 */
package com.caldatra.Activities.Checkout

internal suspend fun QuickShoppingActivity.refreshCheckoutInfo() {
    getCheckoutInfo()
}
