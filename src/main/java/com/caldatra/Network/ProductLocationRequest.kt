/*
 * Gson-mapped payload of a product code, size, quantity and an optional nested stock object.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class ProductLocationRequest(
    @SerializedName("code") var code: String = "",
    @SerializedName("size") var size: Float = 0.0f,
    @SerializedName("stock") var stock: StockRequest? = null,
    @SerializedName("quantity") var quantity: Int = 0
)
