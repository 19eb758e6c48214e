/*
 * Holds one selection as Gson maps it; with a no-argument constructor, fields missing from the
 * JSON keep their zero or empty defaults.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class SelectionInfo {
    @SerializedName("instance")
    var instance: Int = 0

    @SerializedName("quantity")
    var quantity: Int = 0

    @SerializedName("size")
    var size: Float = 0f

    @SerializedName("code")
    var code: String = ""

    @SerializedName("article")
    var article: String = ""
}
