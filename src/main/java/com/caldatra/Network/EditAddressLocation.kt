/*
 * Gson-mapped location codes for an address edit, each defaulting to an empty string instead of
 * null.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class EditAddressLocation(
        @SerializedName("stateCode") var stateCode: String  = "",
        @SerializedName("municipalityStateCode") var municipalityStateCode: String = "",
        @SerializedName("locationMunicipalityStateCode") var locationMunicipalityStateCode: String = ""
)
