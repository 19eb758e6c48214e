/*
 * Suspending extension whose only work is calling the activity's finishShopping.
 */
package com.caldatra.Activities.ConfirmShopping

internal suspend fun ConfirmShoppingActivity.requestBillFinishShopping() {
    finishShopping()
}
