/*
 * Gson model of a municipality, of which only the name is read.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class Municipality {
    @SerializedName("name") var name: String = ""
}
