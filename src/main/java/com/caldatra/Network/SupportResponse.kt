/*
 * Support screen content: a title and description, with support types nested under "configs".
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class SupportResponse{

    @SerializedName("title")
    var title = ""

    @SerializedName("description")
    var description = ""

    @SerializedName("configs")
    var configs: SupportType? = null
}
