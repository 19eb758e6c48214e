/*
 * Calls getCheckoutInfo with an empty string as the code argument.
 */
package com.caldatra.Activities.ConfirmShopping

internal suspend fun ConfirmShoppingActivity.updateShoppingCartCheckoutInfo() {
    getCheckoutInfo("")
}
