/*
 * Payment callbacks cover choosing a method, validating a folio and amount passed as strings,
 * options on a nullable card, card data as JSONObject, and a save with no arguments.
 */
package com.caldatra.Interfaces

import com.caldatra.Clases.PaymentMethod
import com.caldatra.Network.CardResponse

import org.json.JSONObject

interface OnPaymentMethodClick {
    fun onPaymentMethodClick(paymentMethod: PaymentMethod)
    fun onValidateValeClick(folio: String, amount: String)
    fun onCardOptions(card: CardResponse?, option: Int)
    fun onCardData(params: JSONObject)
    fun onSaveCard()
}
