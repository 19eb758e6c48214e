/*
 * Gson-mapped stock entry for one location with quantity, size, color, description, id and
 * availability fields.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class LocationInfo {
    @SerializedName("quantity")
    var quantity: Int = 0

    @SerializedName("size")
    var size: Float = 0f

    @SerializedName("color")
    var color: String = ""

    @SerializedName("description")
    var description: String = ""

    @SerializedName("id")
    var id: String = ""

    /**
     * Type is inferred as Boolean, and its default is true.
     */
    @SerializedName("full")
    var full = true

    /**
     * Availability is kept as text, not a Boolean.
     */
    @SerializedName("available")
    var available: String = ""
}
