/*
 * Gson model of one attribute choice in a filter list, with its match count and whether it is
 * checked.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class AttributesFilter {
    @SerializedName("code") var code: String = ""
    @SerializedName("description") var description: String? = null
    @SerializedName("count") var count: Int = 0
    @SerializedName("checked") var checked: Boolean = false
}
