/*
 * Gson-mapped payload naming a product by code, article, size and quantity; every field defaults
 * to empty or zero.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class ProductRequest(
    @SerializedName("code") var code: String = "",
    @SerializedName("article") var article: String = "",
    @SerializedName("size") var size: Float = 0.0f,
    @SerializedName("quantity") var quantity: Int = 0
)
