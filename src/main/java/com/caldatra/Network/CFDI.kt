/*
 * A CFDI entry with a numeric id, a description and a code string.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class CFDI {
    @SerializedName("id") var id: Int = 0
    @SerializedName("description") var description: String = ""
    @SerializedName("code") var code: String = ""
}
