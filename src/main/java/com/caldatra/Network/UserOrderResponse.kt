/*
 * Receives one entry of a user's order list from JSON through Gson, carrying totals and an item
 * count but none of the nested address, payment or line detail that UserOrderDetailResponse holds.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class UserOrderResponse {

    @SerializedName("calzzamovil")
    var calzzamovil: Boolean = false

    @SerializedName("ixtetecCode")
    var ixtetecCode: String? = null

    @SerializedName("discount")
    var discount: Float = 0F

    @SerializedName("id")
    var id: Int = 0

    @SerializedName("quantity")
    var quantity: Int = 0

    @SerializedName("shippingCost")
    var shippingCost: Float = 0F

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
     * Defaults to an empty list when the key is absent.
     */
    @SerializedName("photos")
    var photos: MutableList<String> = mutableListOf()

}
