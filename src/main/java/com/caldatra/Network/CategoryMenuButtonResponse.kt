/*
 * Gson model for one menu entry. Every constructor parameter has a default, so the data class also
 * gets a no-argument constructor. The JSON key "products" is read into stock.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class CategoryMenuButtonResponse(
    @SerializedName("description")
    var description: String? = null,
    @SerializedName("father")
    var father: Int? = null,
    @SerializedName("id")
    var id: String = "",
    @SerializedName("image")
    var image: String? = null,
    @SerializedName("node")
    var node: Int? = null,
    @SerializedName("products")
    var stock: Int? = null
)
