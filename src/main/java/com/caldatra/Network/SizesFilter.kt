/*
 * A size filter entry with a value, a count, a checked flag and an article, each bound to a JSON
 * key by Gson.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class SizesFilter (
    @SerializedName("value")
    var value: String = "",
    @SerializedName("count")
    var count: Int = 0,
    @SerializedName("checked")
    var checked: Boolean = false,
    @SerializedName("article")
    var article: String = ""
)
