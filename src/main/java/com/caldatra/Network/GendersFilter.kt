/*
 * Gson model of one gender choice in a filter list; its numeric code is the value the product list
 * sends back as a chosen filter.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class GendersFilter {
    @SerializedName("code") var code: Int = 0
    @SerializedName("description") var description: String? = null
    @SerializedName("count") var count: Int = 0
    @SerializedName("checked") var checked: Boolean = false
}
