/*
 * Suspending extension that only delegates to the activity's finishShopping step.
 */
package com.caldatra.Activities.ConfirmShopping

internal suspend fun ConfirmShoppingActivity.continueBillingFinishShopping() {
    finishShopping()
}
