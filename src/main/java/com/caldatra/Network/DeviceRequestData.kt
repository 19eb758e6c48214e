/*
 * Wraps a DeviceRequest under a top-level data key for Gson.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class DeviceRequestData(
    @SerializedName("data")
    var data: DeviceRequest? = null
)
