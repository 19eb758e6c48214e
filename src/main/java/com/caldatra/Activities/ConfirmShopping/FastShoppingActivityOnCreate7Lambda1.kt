/*
 * A suspending wrapper that calls getCheckoutInfo on the activity and does nothing else.
 */
package com.caldatra.Activities.ConfirmShopping

import com.caldatra.Activities.Checkout.QuickShoppingActivity

internal class FastShoppingActivityOnCreate7Lambda1(private val activity: QuickShoppingActivity) {
    suspend fun run() {
        activity.getCheckoutInfo()
    }
}
