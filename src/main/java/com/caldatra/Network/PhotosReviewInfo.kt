/*
 * Describes one review photo by name, data string, size, height and width, with defaults that let
 * Gson build it from partial JSON.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class PhotosReviewInfo(
        @SerializedName("name")
        var name: String = "",
        @SerializedName("data")
        var data: String = "",
        @SerializedName("size")
        var size: Int = 0,
        @SerializedName("height")
        var height: Int = 0,
        @SerializedName("width")
        var width: Int = 0
)
