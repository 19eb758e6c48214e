/*
 * Gson-mapped availability entry for one size and color, with delivery flags, an available count
 * and two lists of stock locations.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class ProductsLocationResponse {

    @SerializedName("id")
    var id: String = ""

    @SerializedName("size")
    var size: Float = 0f

    @SerializedName("quantity")
    var quantity: Int = 0

    @SerializedName("color")
    var color: String = ""

    @SerializedName("description")
    var description: String = ""

    @SerializedName("isLocal")
    var isLocal: Boolean = false

    @SerializedName("full")
    var full: Boolean = false

    @SerializedName("expressDelivery")
    var expressDelivery: Boolean = false

    @SerializedName("available")
    var available: Int = 0

    /**
     * Both location lists default to null, not empty, so a missing key leaves them null and
     * callers must check before iterating.
     */
    @SerializedName("locations")
    var locations: ArrayList<LocationsProductStock>? = null

    @SerializedName("otherLocations")
    var otherLocations: ArrayList<LocationsProductStock>? = null
}
