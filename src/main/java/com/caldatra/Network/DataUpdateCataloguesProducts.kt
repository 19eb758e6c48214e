/*
 * Wraps a catalogue-products update under the JSON key "data".
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class DataUpdateCataloguesProducts (
    @SerializedName("data")
    var data: UpdateCataloguesProductsRequest? = null
)
