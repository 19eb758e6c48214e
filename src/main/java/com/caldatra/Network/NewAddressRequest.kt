/*
 * Carries address data that Gson writes to JSON under the annotated keys; every field is a
 * non-null string defaulting to empty, so unset fields are still sent as empty strings.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

/**
 * Coordinates go out as strings, so callers must format lat and lng themselves; copy() changes
 * single fields without touching the rest.
 */
data class NewAddressRequest(
    @SerializedName("zip") var zip: String = "",
    @SerializedName("stateCode") var stateCode: String = "",
    @SerializedName("municipalityCode") var municipalityCode: String = "",
    @SerializedName("locationCode") var locationCode: String = "",
    @SerializedName("street") var street: String = "",
    @SerializedName("exteriorNumber") var exteriorNumber: String = "",
    @SerializedName("interiorNumber") var interiorNumber: String = "",
    @SerializedName("betweenStreets") var betweenStreets: String = "",
    @SerializedName("alias") var alias: String = "",
    @SerializedName("name") var name: String = "",
    @SerializedName("lastName") var lastName: String = "",
    @SerializedName("phone") var phone: String = "",
    @SerializedName("reference") var reference: String = "",
    @SerializedName("lat") var lat: String = "",
    @SerializedName("lng") var lng: String = ""
)
