/*
 * Gson model of a tag with text and color; status stays true when the JSON omits it.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class TagsResponse{

    @SerializedName("id")
    var id: String = ""

    @SerializedName("text")
    var text: String = ""

    @SerializedName("color")
    var color: String = ""

    @SerializedName("status")
    var status: Boolean = true
}
