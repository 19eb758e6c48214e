/*
 * Wraps a NewOrderRequestProduct under the JSON key "data" for Gson serialization.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class DataNewOrderFast(
    @SerializedName("data")
    var data: NewOrderRequestProduct? = null
)
