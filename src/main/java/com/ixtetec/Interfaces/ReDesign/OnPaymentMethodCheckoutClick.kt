/*
 * Checkout listener contract: implementers get a chosen payment method, a folio with an amount, or
 * a payment id for card actions.
 */
package com.ixtetec.Interfaces.ReDesign

import com.caldatra.Network.PaymentMethodsResponse

interface OnPaymentMethodCheckoutClick {

    fun onPaymentMethodClick(paymentMethod: PaymentMethodsResponse)

    fun onValidateValeClick(folio: String, amount: String)

    fun addCardUser(paymentId: Int)

    fun changeCardUser(paymentId: Int)
}
