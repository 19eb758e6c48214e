/*
 * Request body carrying new lat and lng as strings for the record with the given integer id.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class EditAddressLatLngRequest(
    @SerializedName("lat")
    var lat: String = "",
    @SerializedName("lng")
    var lng: String = "",
    @SerializedName("id")
    var id: Int = 0
)
