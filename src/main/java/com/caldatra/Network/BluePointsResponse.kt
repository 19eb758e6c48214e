/*
 * Result of a points request: a status flag and code, plus win percentages held as strings. Only
 * win may be null.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class BluePointsResponse {
    @SerializedName("status")var status:Boolean = false
    @SerializedName("code") var code: String = ""
    @SerializedName("winPercentage") var winPercentage: String = ""
    @SerializedName("winPercentageCredit") var winPercentageCredit: String = ""
    @SerializedName("win") var win: String? = ""
}
