/*
 * Gson model for stock availability, with a status flag and delivery days held as text.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class InfoStock {

    @SerializedName("status")
    var status: Boolean = false

    @SerializedName("deliveryDays")
    var deliveryDays: String = ""
}
