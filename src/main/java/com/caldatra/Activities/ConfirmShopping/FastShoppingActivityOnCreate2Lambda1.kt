package com.caldatra.Activities.ConfirmShopping

internal class FastShoppingActivityOnCreate2Lambda1(private val activity: FastShoppingActivity) {
    suspend fun run() {
        // Suspend call: must run inside a coroutine or another suspend function.
        activity.getCheckoutInfo()
    }
}
