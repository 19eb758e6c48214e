/*
 * Delivery estimate with an integer date difference plus date, time and time-unit strings, each
 * defaulting to 0 or empty when its key is absent.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class DeliveryDateCarrier {
    @SerializedName("dateDifference") var dateDifference: Int = 0
    @SerializedName("date") var date: String = ""
    @SerializedName("time") var time: String = ""
    @SerializedName("timeUnit") var timeUnit: String = ""
}
