/*
 * One stock record read from JSON: the item's sku, article and size, its stock amount as text, a
 * branch, a zone, coordinates, a name, a message and an optional StoreType.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class StockResponse(
        @SerializedName("sku")
        var sku: String = "",
        @SerializedName("article")
        var article: String = "",
        @SerializedName("stock")
        var stock: String = "",
        @SerializedName("size")
        var size: String = "",
        @SerializedName("branch")
        var branch: String = "",
        @SerializedName("message")
        var message: String = "",
        @SerializedName("zone")
        var zone: String = "",
        @SerializedName("lat")
        var lat: Double = 0.0,
        @SerializedName("lng")
        var lng: Double = 0.0,
        @SerializedName("name")
        var name: String = "",
        @SerializedName("storeType")
        var storeType: StoreType? = null
)
