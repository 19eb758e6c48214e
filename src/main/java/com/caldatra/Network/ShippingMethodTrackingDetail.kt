/*
 * Describes one tracking event with a boolean current flag and event, description, location and
 * date kept as plain unparsed strings.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class ShippingMethodTrackingDetail {
    @SerializedName("current")
    var current: Boolean = false

    @SerializedName("event")
    var event: String = ""

    @SerializedName("description")
    var description: String = ""

    @SerializedName("location")
    var location: String=""

    @SerializedName("date")
    var date: String=""
}
