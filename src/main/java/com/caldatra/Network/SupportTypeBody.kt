/*
 * One support-type entry mapped by Gson: mobile title, description and icon string.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class SupportTypeBody{

    @SerializedName("titleMovil")
    var titleMovil = ""

    @SerializedName("description")
    var description = ""

    @SerializedName("icon")
    var icon = ""
}
