/*
 * Gson-mapped checkout summary that combines the cart, three price breakdowns, points, coupon,
 * shipping method, the available payment methods and stored cards.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class CheckoutResponse {

    @SerializedName("cart")
    var cart: ShoppingCartResponse? = null

    @SerializedName("prices")
    var prices: CheckoutPrices? = null

    /**
     * Cash and credit breakdowns come as separate CheckoutPrices objects alongside the general
     * prices.
     */
    @SerializedName("cashPrices")
    var cashPrices: CheckoutPrices? = null

    @SerializedName("creditPrices")
    var creditPrices: CheckoutPrices? = null

    @SerializedName("bluePoints")
    var bluePoints: BluePointsCheckout? = null

    @SerializedName("coupon")
    var coupon: CouponResponse? = null

    @SerializedName("shippingMethod")
    var shippingMethod: ShippingMethodsResponse? = null

    /**
     * The list fields start empty, so a missing key gives an empty list instead of null.
     */
    @SerializedName("paymentMethods")
    var paymentMethods: ArrayList<PaymentMethodsResponse> = ArrayList()

    @SerializedName("cards")
    var cards: List<CardResponse> = arrayListOf()

    /**
     * Cards under the "cardsOpenpay" key are kept apart from "cards", though both use
     * CardResponse.
     */
    @SerializedName("cardsOpenpay")
    var cardsOpenpay: List<CardResponse> = arrayListOf()



}
