/*
 * Gson model of a location type, of which only the name is read.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class Type {
    @SerializedName("name") var name: String = ""
}
