/*
 * Holds the request body for ordering a product, with Gson mapping each property to the JSON key
 * in its @SerializedName. It carries the product together with the chosen address, checkout,
 * payment method, card, vale, gift card, shipping method and store.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so the JVM class gets a no-argument constructor; strings start
 * empty or null, and objects start null.
 */
data class NewOrderRequestProduct(

    @SerializedName("isCredit")
    var isCredit: Boolean = false,

    @SerializedName("address")
    var address: AddressResponse? = null,

    @SerializedName("checkout")
    var checkout: CheckoutResponse? = null,

    @SerializedName("giftCard")
    var giftCard: String? = "",

    @SerializedName("paymentMethodSelected")
    var paymentMethodSelected: PaymentMethodsResponse? = null,

    @SerializedName("vale")
    var vale: DigitalVale? = null,

    @SerializedName("card")
    var card: CardResponse? = null,

    @SerializedName("deviceFingerprintId")
    var deviceFingerprintId: String? = "",

    @SerializedName("product")
    var product: ProductRequest? = null,

    @SerializedName("bluePoints")
    var bluePoints: Double = 0.0,

    @SerializedName("shippingMethodSelected")
    var shippingMethodSelected: Int? = null,

    @SerializedName("storeId")
    var storeId: String? = null,

    @SerializedName("expressDelivery")
    var expressDelivery: Boolean? = false
)
