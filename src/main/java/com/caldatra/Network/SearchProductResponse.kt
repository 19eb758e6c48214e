/*
 * Maps one search hit, renaming the JSON keys producto_id, nombre and precio to sku, name and
 * price; url keeps its name, and price is read as a whole number.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class SearchProductResponse(
    @SerializedName("producto_id")
    var sku: String = "",

    @SerializedName("nombre")
    var name: String = "",

    @SerializedName("precio")
    var price: Int = 0,

    @SerializedName("url")
    var url: String = ""
)
