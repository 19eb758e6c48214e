/*
 * Holds a value and label pair plus an order string, each bound to JSON by Gson.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class OrderObject {
    @SerializedName("value")
    var value: String = ""

    @SerializedName("label")
    var label: String = ""

    @SerializedName("order")
    var order: String = ""
}
