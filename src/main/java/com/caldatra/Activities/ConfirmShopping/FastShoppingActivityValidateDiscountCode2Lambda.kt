package com.caldatra.Activities.ConfirmShopping

internal class FastShoppingActivityValidateDiscountCode2Lambda(private val activity: FastShoppingActivity) {
    suspend fun run() {
        // Suspend call: must run inside a coroutine or another suspend function.
        activity.getCheckoutInfo()
    }
}
