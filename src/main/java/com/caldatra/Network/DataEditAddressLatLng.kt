/*
 * Wraps an EditAddressLatLngRequest under the JSON key "data" for Gson serialization.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class DataEditAddressLatLng(
    @SerializedName("data")
    var data: EditAddressLatLngRequest? = null
)
