/*
 * Holds an order's status name, an Int current and its list of steps, which defaults to 0 and
 * empty.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class OrderStatusResponse{
    @SerializedName("current")
    var current: Int = 0

    @SerializedName("name")
    var name: String = ""
    @SerializedName("steps")
    var steps: List<OrderStatusSteps> = mutableListOf()
}
