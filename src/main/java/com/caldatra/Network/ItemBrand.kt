/*
 * Gson model of a brand whose numeric code may be absent (null).
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class ItemBrand {
    @SerializedName("code") var code: Int? = null
    @SerializedName("name") var name: String = ""
}
