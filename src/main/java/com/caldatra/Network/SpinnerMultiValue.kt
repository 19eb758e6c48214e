/*
 * An id, a name and a selected flag, each bound to a JSON key by Gson.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class SpinnerMultiValue(
    @SerializedName("id")
    var id: String = "",
    @SerializedName("name")
    var name: String = "",
    @SerializedName("selected")
    var selected: Boolean = false
)
