/*
 * Gson model of a store location that holds its address parts, phone, location and zone codes,
 * coordinates, an optional business unit and a distance value. When the JSON omits a field, the
 * constructor's defaults remain, so strings stay empty, numbers stay zero and selected stays
 * false.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class ZonesStores {
    @SerializedName("country")
    var country = ""

    @SerializedName("exteriorNumber")
    var exteriorNumber = ""

    @SerializedName("id")
    var id = ""

    @SerializedName("interiorNumber")
    var interiorNumber = ""

    @SerializedName("location")
    var location = ""

    @SerializedName("locationCode")
    var locationCode = ""

    @SerializedName("municipality")
    var municipality = ""

    @SerializedName("name")
    var name = ""

    @SerializedName("phone")
    var phone = ""

    @SerializedName("reference")
    var reference = ""

    @SerializedName("state")
    var state = ""

    @SerializedName("street")
    var street = ""

    @SerializedName("suburb")
    var suburb = ""

    @SerializedName("zip")
    var zip = ""

    @SerializedName("locationType")
    var locationType = ""

    @SerializedName("locationName")
    var locationName = ""

    @SerializedName("code")
    var code = ""

    @SerializedName("zoneCode")
    var zoneCode = ""

    /**
     * lat and lng are doubles that default to 0.0, so a missing coordinate reads as 0.0 and not as
     * null.
     */
    @SerializedName("lat")
    var lat = 0.0

    @SerializedName("lng")
    var lng = 0.0

    @SerializedName("selected")
    var selected = false

    @SerializedName("businessUnit")
    var businessUnit: BusinessUnitResponse? = null

    /**
     * Unlike the double coordinates, this is a Float, and it stays 0f unless set.
     */
    @SerializedName("storeDistance")
    var storeDistance = 0f
}
