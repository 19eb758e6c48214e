/*
 * Suspending extension on CheckoutShippingActivity that only calls getCheckoutInfo.
 */
package com.ixtetec.Activities.Checkout

suspend fun CheckoutShippingActivity.getAddressUserCoroutine() {
    
    getCheckoutInfo()
}
