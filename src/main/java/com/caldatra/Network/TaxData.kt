/*
 * Gson model of a billing tax profile: personal or business names, tax and contact fields, and an
 * address split into codes and street parts. TaxDataOrderRequest sends it as the order's "bill".
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class TaxData() {

    @SerializedName("id")
    var id = 0

    @SerializedName("selected")
    var selected = false

    @SerializedName("name")
    var name = ""

    @SerializedName("firstLastName")
    var firstLastName = ""

    @SerializedName("secondLastName")
    var secondLastName = ""

    /**
     * Held as an Int, not a Boolean, so the JSON must carry a number here; a true/false value
     * would not parse.
     */
    @SerializedName("isLegalEntity")
    var isLegalEntity = 0

    @SerializedName("addressId")
    var addressId = 0.0

    @SerializedName("phone")
    var phone = ""

    @SerializedName("businessName")
    var businessName = ""

    @SerializedName("rfc")
    var rfc = ""

    @SerializedName("email")
    var email = ""

    @SerializedName("voterID")
    var voterID = ""


    @SerializedName("zip")
    var zip = ""

    @SerializedName("stateCode")
    var stateCode = ""

    @SerializedName("municipalityCode")
    var municipalityCode = ""

    @SerializedName("locationCode")
    var locationCode = ""


    @SerializedName("street")
    var street = ""

    @SerializedName("exteriorNumber")
    var exteriorNumber = ""

    @SerializedName("interiorNumber")
    var interiorNumber = ""
}
