/*
 * Describes one filter attribute for Gson: code stays null and the text fields stay empty when
 * their keys are absent.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class AtributesFilter {
    @SerializedName("code")
    var code: Int? = null

    @SerializedName("group")
    var group: String = ""

    @SerializedName("attribute")
    var attribute: String = ""
}
