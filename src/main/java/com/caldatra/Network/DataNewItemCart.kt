/*
 * Wraps a NewItemCartRequest under the JSON key "data" for Gson serialization.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class DataNewItemCart(
    @SerializedName("data")
    var data: NewItemCartRequest? = null
)
