/*
 * Holds an order tracking address. The lat and lng coordinates are Doubles that default to 0.0, so
 * a missing key reads the same as a real zero. The location, street, number, zip, reference,
 * municipality and state fields are strings that default to empty.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class OrderTrackingAddress {
    @SerializedName("lat")
    var lat: Double = 0.0

    @SerializedName("lng")
    var lng: Double = 0.0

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
