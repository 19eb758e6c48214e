/*
 * Gson model of a store type, of which only the name is read.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class StoreType {
    @SerializedName("name") var name: String = ""
}
