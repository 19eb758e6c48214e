/*
 * Wraps a NewAddressRequest under the JSON key "data" for Gson serialization.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class DataNewAddress(
    @SerializedName("data")
    var data: NewAddressRequest? = null
)
