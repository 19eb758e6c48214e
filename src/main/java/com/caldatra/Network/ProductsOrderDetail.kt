/*
 * Gson model of one product line in an order's detail: description, size and quantity, plus an
 * optional brand, subtotal, image and a nested order status of its own.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class ProductsOrderDetail {
    @SerializedName("productDescription") var productDescription: String = ""
    @SerializedName("brand") var brand: String? = null
    @SerializedName("size") var size: String = ""
    @SerializedName("quantity") var quantity: Int = 0
    @SerializedName("subtotal") var subtotal: Double? = null
    @SerializedName("image") var image: String? = null
    @SerializedName("orderStatus") var orderStatus: OrderStatusResponse? = null
}
