/*
 * Gson model of a business unit, read as a numeric code and a name.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class BusinessUnitResponse {
    @SerializedName("code") var code: Int = 0
    @SerializedName("name") var name: String = ""
}
