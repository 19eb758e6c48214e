/*
 * Gson model carrying only a business unit number, which is zero when absent.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class InstanceConfigs {

    @SerializedName("businessUnit")
    var businessUnit: Int = 0
}
