/*
 * Wraps a NewCardRequest under the JSON key "data" for Gson serialization.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class DataNewCard(
    @SerializedName("data")
    var data: NewCardRequest? = null
)
