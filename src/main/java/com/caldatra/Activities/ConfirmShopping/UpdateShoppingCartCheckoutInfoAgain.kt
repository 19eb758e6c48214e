/*
 * Same delegation as updateShoppingCartCheckoutInfo, calling getCheckoutInfo with an empty code.
 */
package com.caldatra.Activities.ConfirmShopping

internal suspend fun ConfirmShoppingActivity.updateShoppingCartCheckoutInfoAgain() {
    getCheckoutInfo("")
}
