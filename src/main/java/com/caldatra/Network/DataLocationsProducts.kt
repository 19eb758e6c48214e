/*
 * Wraps a LocationsProductsRequest under the JSON key "data" for Gson serialization.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class DataLocationsProducts(
    @SerializedName("data")
    var data: LocationsProductsRequest? = null
)
