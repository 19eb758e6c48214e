/*
 * Describes one selected product for JSON exchange through Gson, using the key named in each
 * annotation.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

/**
 * Since every parameter has a default, a no-argument constructor exists, so missing JSON keys keep
 * their defaults.
 */
data class ProductsSelected(
    @SerializedName("code") var code: String = "",
    @SerializedName("selectedSize") var selectedSize: Float = 0F,
    @SerializedName("selectedArticle") var selectedArticle: String = "",
    @SerializedName("quantity") var quantity: Int = 0,
    @SerializedName("localDelivery") var localDelivery: Int = 0,
    @SerializedName("full") var full: Boolean = true,
    @SerializedName("available") var available: Int = 0,
    @SerializedName("isLocal") var isLocal: Boolean = true,
    @SerializedName("loading") var loading: Boolean = true,
    @SerializedName("withStock") var withStock: WithStock? = null
)
