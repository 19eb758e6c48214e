/*
 * Gson-mapped reply with a single created flag, false unless set.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class DeviceInfoResponse {
    @SerializedName("created")
    var created = false
}
