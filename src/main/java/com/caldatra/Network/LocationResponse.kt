/*
 * Gson model of a location record in which every field is nullable, so any key missing from the
 * JSON stays null; type, state and municipality are nested objects that each carry only a name.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class LocationResponse {
    @SerializedName("id") var id: Int? = null
    /**
     * code, zip and the state, municipality and city codes are strings, unlike the numeric id.
     */
    @SerializedName("code") var code: String? = null
    @SerializedName("zip") var zip: String? = null
    @SerializedName("locationTypeCode") var locationTypeCode: String? = null
    @SerializedName("stateCode") var stateCode: String? = null
    @SerializedName("municipalityStateCode") var municipalityStateCode: String? = null
    @SerializedName("municipalityCode") var municipalityCode: String? = null
    @SerializedName("locationMunicipalityStateCode") var locationMunicipalityStateCode: String? = null
    @SerializedName("cityCode") var cityCode: String? = null
    @SerializedName("name") var name: String? = null
    @SerializedName("zone") var zone: String? = null
    @SerializedName("type") var type: Type? = null
    @SerializedName("state") var state: State? = null
    @SerializedName("municipality") var municipality: Municipality? = null
}
