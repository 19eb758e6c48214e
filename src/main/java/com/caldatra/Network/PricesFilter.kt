/*
 * Holds one price-range filter option: min, max and description as nullable strings, plus a count
 * and a checked flag.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class PricesFilter(
        @SerializedName("min")
        var min: String? = "",
        @SerializedName("max")
        var max: String? = "",
        @SerializedName("description")
        var description: String? = "",
        @SerializedName("count")
        var count: Int = 0,
        @SerializedName("checked")
        var checked: Boolean = false
)
