/*
 * Gson-mapped holder for one photo entry: an integer angle, a vertical flag and description text.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class ItemPhotos {
    @SerializedName("angle")
    var angle: Int = 0
    @SerializedName("isVertical")
    var isVertical: Boolean = false
    @SerializedName("description")
    var description: String = ""
}
