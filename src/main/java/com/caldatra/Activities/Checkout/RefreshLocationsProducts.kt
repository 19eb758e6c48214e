/*
 * Suspending extension that reloads location products by calling locationsProducts again.
 */
package com.caldatra.Activities.Checkout

internal suspend fun QuickShoppingActivity.refreshLocationsProducts() {
    locationsProducts()
}
