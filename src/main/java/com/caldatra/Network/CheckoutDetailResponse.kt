/*
 * Gson-mapped checkout detail that groups payment info, the cart products, the available payment
 * methods and a favorite address, each read from its own JSON key.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class CheckoutDetailResponse {
    @SerializedName("paymentInfo")
    var paymentInfo: PaymentInfoCheckout? = null

    /**
     * Starts as an empty list, so it stays empty rather than null when the key is missing.
     */
    @SerializedName("products")
    var products = ArrayList<ProductsCart>()

    @SerializedName("paymentMethods")
    var paymentMethods: PaymentMethodsCheckout? = null

    @SerializedName("favoriteAddress")
    var favoriteAddress: AddressResponse? = null

}
