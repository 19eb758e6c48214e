/*
 * Receives one order's full detail from JSON through Gson, with nested address, payment and
 * shipping objects and a list of ProductsOrderDetail lines.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class UserOrderDetailResponse {

    /**
     * Stays null when the key is absent, as do the other nested objects and ixtetecCode.
     */
    @SerializedName("address")
    var address: OrderAddressResponse? = null

    @SerializedName("ixtetecCode")
    var ixtetecCode: String? = null

    /**
     * Money fields read 0 when their keys are missing from the response.
     */
    @SerializedName("discount")
    var discount: Float = 0F

    @SerializedName("id")
    var id: Int = 0

    @SerializedName("paymentMethod")
    var paymentMethod: PaymentMethodsResponse? = null

    @SerializedName("pipeline")
    var pipeline: Int = 0

    @SerializedName("saved")
    var saved: Float = 0F

    @SerializedName("shippingCost")
    var shippingCost: Float = 0F

    @SerializedName("shippingMethod")
    var shippingMethod: ShippingMethodsResponse? = null

    @SerializedName("subtotal")
    var subtotal: Float = 0F

    @SerializedName("total")
    var total: Float = 0F

    @SerializedName("order")
    var order: String = ""

    @SerializedName("reference")
    var reference: String = ""

    @SerializedName("shoppingDate")
    var shoppingDate: String = ""

    @SerializedName("deliveryDate")
    var deliveryDate: String = ""

    /**
     * Starts empty, so it can be iterated without a null check when the key is absent.
     */
    @SerializedName("orderDetail")
    var orderDetail: MutableList<ProductsOrderDetail> = mutableListOf()

}
