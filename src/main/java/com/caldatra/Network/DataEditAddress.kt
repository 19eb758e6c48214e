/*
 * Wraps an EditAddressRequest under the JSON key "data" for Gson serialization.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class DataEditAddress(
    @SerializedName("data")
    var data: EditAddressRequest? = null
)
