/*
 * Gson model of a state, of which only the name is read.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class State {
    @SerializedName("name") var name: String = ""
}
