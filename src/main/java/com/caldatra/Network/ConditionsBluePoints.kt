/*
 * Gson-mapped points redemption conditions: a message, an exchange flag, a link and a minimum
 * amount, each with a non-null default.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class ConditionsBluePoints {

    @SerializedName("message")
    var message: String = ""

    @SerializedName("exchange")
    var exchange: Boolean = false

    @SerializedName("link")
    var link: String = ""

    @SerializedName("minAmount")
    var minAmount: Int = 0

}
