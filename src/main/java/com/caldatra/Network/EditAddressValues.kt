/*
 * Gson-mapped address fields for an edit, with text fields defaulting to empty strings.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

/**
 * The id defaults to 0, while lat and lng are nullable so coordinates can be left unset; a default
 * Gson leaves null fields out of the JSON it writes.
 */
data class EditAddressValues(
        @SerializedName("alias") var alias: String = "",
        @SerializedName("reference") var reference: String = "",
        @SerializedName("zip") var zip: String = "",
        @SerializedName("street") var street: String = "",
        @SerializedName("exteriorNumber") var exteriorNumber: String = "",
        @SerializedName("interiorNumber") var interiorNumber: String = "",
        @SerializedName("betweenStreets") var betweenStreets: String = "",
        @SerializedName("name") var name: String = "",
        @SerializedName("lastName") var lastName: String = "",
        @SerializedName("phone") var phone: String = "",
        @SerializedName("id") var id: Int = 0,
        @SerializedName("lat") var lat: Double? = null,
        @SerializedName("lng") var lng: Double? = null
)
