/*
 * Gson model for image metadata: a URL, pixel dimensions, a size, a CDN string and a selected
 * flag, each defaulting to zero, empty or false.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class ImageConfig {

    @SerializedName("url")
    var url: String = ""

    @SerializedName("height")
    var height: Int = 0

    @SerializedName("width")
    var width: Int = 0

    @SerializedName("size")
    var size: Double = 0.0

    @SerializedName("cdn")
    var cdn: String = ""

    @SerializedName("selected")
    var selected: Boolean = false
}
