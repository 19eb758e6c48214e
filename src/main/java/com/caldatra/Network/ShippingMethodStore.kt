/*
 * Describes a store location as Gson maps it: Double coordinates in lat and lng, and address parts
 * as strings.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class ShippingMethodStore {
    /**
     * lat and lng default to 0.0, so a store whose JSON lacks them reads as coordinates 0.0, 0.0
     * rather than as missing.
     */
    @SerializedName("lat")
    var lat = 0.0

    @SerializedName("lng")
    var lng = 0.0

    @SerializedName("code")
    var code: String = ""

    @SerializedName("name")
    var name: String = ""

    @SerializedName("location")
    var location: String = ""

    @SerializedName("locationType")
    var locationType: String = ""

    @SerializedName("street")
    var street: String = ""

    @SerializedName("exteriorNumber")
    var exteriorNumber: String = ""

    @SerializedName("zip")
    var zip: String = ""

    @SerializedName("reference")
    var reference: String = ""

    @SerializedName("municipality")
    var municipality: String = ""

    @SerializedName("state")
    var state: String = ""

}
