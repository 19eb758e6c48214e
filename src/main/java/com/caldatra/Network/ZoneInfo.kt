/*
 * Gson model of a zone with its identifiers, code, serie, name, municipality, contact email and
 * state code.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class ZoneInfo {
    @SerializedName("key")
    var key = ""

    @SerializedName("_id")
    var _id = ""

    @SerializedName("code")
    var code = ""

    @SerializedName("serie")
    var serie = ""

    /**
     * Only name and municipalityCode may be null; every other field defaults to an empty string.
     */
    @SerializedName("name")
    var name: String? = null

    @SerializedName("municipalityCode")
    var municipalityCode: String? = null

    @SerializedName("email")
    var email = ""

    @SerializedName("stateCode")
    var stateCode = ""
}
