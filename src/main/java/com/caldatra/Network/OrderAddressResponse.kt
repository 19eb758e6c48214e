/*
 * Holds the postal address of an order as Gson maps it: zip, state, municipality, location name
 * and type, street, exterior and interior numbers, and a name. Each field defaults to an empty
 * string when its key is missing.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class OrderAddressResponse {
    @SerializedName("zip")
    var zip: String = ""

    @SerializedName("stateName")
    var stateName: String = ""

    @SerializedName("municipalityName")
    var municipalityName: String = ""

    @SerializedName("locationName")
    var locationName: String = ""

    @SerializedName("street")
    var street: String = ""

    @SerializedName("exteriorNumber")
    var exteriorNumber: String = ""

    @SerializedName("interiorNumber")
    var interiorNumber: String = ""

    @SerializedName("name")
    var name: String = ""

    @SerializedName("locationType")
    var locationType: String = ""
}
