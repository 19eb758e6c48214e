/*
 * Wraps a NewAccountRequest under the JSON key "data" for Gson serialization.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class DataNewAccount(
    @SerializedName("data")
    var data: NewAccountRequest? = null
)
