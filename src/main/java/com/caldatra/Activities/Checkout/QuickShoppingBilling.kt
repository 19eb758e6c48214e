/*
 * Suspending entry point that hands billing to the owner's continueBilling.
 */
package com.caldatra.Activities.Checkout

suspend fun requestBilling(owner: QuickShoppingActivity) {
    owner.continueBilling()
}
