/*
 * One brand entry for filtering. Unlike the branch filter, its code is parsed as an Int rather
 * than a String.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class BrandsFilter {
    @SerializedName("checked") var checked: Boolean = false
    @SerializedName("code") var code: Int = 0
    @SerializedName("count") var count: Int = 0
    @SerializedName("id") var id: String = ""
    @SerializedName("name") var name: String = ""
}
