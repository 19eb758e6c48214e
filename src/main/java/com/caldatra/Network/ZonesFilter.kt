/*
 * Gson model of one zone filter entry with its code, id, name and count.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class ZonesFilter {
    @SerializedName("code")
    var code = ""

    @SerializedName("id")
    var id = ""

    /**
     * Selection state, false until the JSON or the code sets it.
     */
    @SerializedName("checked")
    var checked = false

    @SerializedName("count")
    var count = 0

    @SerializedName("name")
    var name = ""
}
