/*
 * Holds a branch's code and name with its zones, which stay an empty list if the key is missing.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class BranchStockResponse {
    @SerializedName("code") var code: String = ""
    @SerializedName("name") var name: String = ""
    @SerializedName("zones") var zones: ArrayList<BranchZones> = ArrayList()
}
