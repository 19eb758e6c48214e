/*
 * Gson request body for checking out one product, with the credit flag, coupon, points amount and
 * the chosen shipping and payment methods.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

/**
 * The Kotlin property bluepoints goes out under the JSON key "bluePoints"; the coupon defaults to
 * an empty string and the selections to null.
 */
data class CheckoutRequest (

    @SerializedName("isCredit")
    var isCredit: Boolean = false,

    @SerializedName("coupon")
    var coupon: String = "",

    @SerializedName("product")
    var product: ProductRequest? = null,

    @SerializedName("bluePoints")
    var bluepoints: Double = 0.0,

    @SerializedName("shippingMethodSelected")
    var shippingMethodSelected: Int? = null,

    @SerializedName("paymentMethodSelected")
    var paymentMethodSelected: PaymentMethodsResponse? = null


)
