/*
 * Gson model of a brand entry inside a menu node, with its product count.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class MenuBrands {
    @SerializedName("code") var code: Int = 0
    @SerializedName("name") var name: String = ""
    @SerializedName("count") var count: Int = 0
}
