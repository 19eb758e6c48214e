/*
 * Holds one status step with an id and a name; status is a nullable Boolean, false by default.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class OrderStatusSteps {
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("name")
    var name: String = ""

    @SerializedName("status")
    var status: Boolean? = false
}
