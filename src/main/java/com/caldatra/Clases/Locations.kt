/*
 * One location record: string codes and names, plus nullable nested Type, State and Municipality
 * objects.
 */
package com.caldatra.Clases

import com.caldatra.Network.Municipality
import com.caldatra.Network.State
import com.caldatra.Network.Type

/**
 * All fields are var, so reassigning one changes equals and hashCode.
 */
data class Locations (
    var id: Int,
    var code: String,
    var zip: String,
    var locationTypeCode: String,
    var stateCode: String,
    var municipalityStateCode: String,
    var municipalityCode: String,
    var locationMunicipalityStateCode: String,
    var cityCode: String,
    var name: String,
    var zone: String,
    var type: Type?,
    var state: State?,
    var municipality: Municipality?,
)
