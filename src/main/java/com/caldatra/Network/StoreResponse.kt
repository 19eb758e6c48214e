/*
 * Gson model of one store: address parts, coordinates, contact and code strings, plus nested zone
 * and business-unit objects. Every field has a default, so keys missing from the JSON leave empty
 * strings, 0.0 or null instead of failing.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class StoreResponse{

    @SerializedName("id")
    var id = ""

    @SerializedName("name")
    var name = ""

    @SerializedName("storeType")
    var storeType = ""

    @SerializedName("street")
    var street = ""

    @SerializedName("exteriorNumber")
    var exteriorNumber = ""

    @SerializedName("interiorNumber")
    var interiorNumber = ""

    @SerializedName("suburb")
    var suburb = ""

    @SerializedName("zip")
    var zip = ""

    @SerializedName("reference")
    var reference = ""

    @SerializedName("location")
    var location = ""

    @SerializedName("municipality")
    var municipality = ""

    @SerializedName("state")
    var state = ""

    @SerializedName("country")
    var country = ""

    /**
     * Defaults to 0.0 along with lng, so a store without coordinates cannot be told apart from one
     * at 0,0 by the values alone.
     */
    @SerializedName("lat")
    var lat = 0.0

    @SerializedName("lng")
    var lng = 0.0

    @SerializedName("phone")
    var phone = ""

    @SerializedName("code")
    var code = ""

    @SerializedName("zone")
    var zone: ZoneInfo? = null

    @SerializedName("township")
    var township = ""

    @SerializedName("businessUnit")
    var businessUnit: BusinessUnitResponse? = null

    @SerializedName("branchType")
    var branchType = ""
}
