/*
 * Wraps a NewOrderRequest under the JSON key "data" for Gson serialization.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class DataNewOrder(
    @SerializedName("data")
    var data: NewOrderRequest? = null
)
