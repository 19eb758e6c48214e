/*
 * One branch entry for filtering, with a checked flag, a result count, and code, id and name
 * strings.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class BranchesFilter {
    @SerializedName("checked") var checked: Boolean = false
    @SerializedName("code") var code: String = ""
    @SerializedName("count") var count: Int = 0
    @SerializedName("id") var id: String = ""
    @SerializedName("name") var name: String = ""
}
