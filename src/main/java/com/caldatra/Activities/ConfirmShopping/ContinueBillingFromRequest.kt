/*
 * Suspending extension that only delegates to the activity's continueBilling step.
 */
package com.caldatra.Activities.ConfirmShopping

internal suspend fun ConfirmShoppingActivity.continueBillingFromRequest() {
    continueBilling()
}
