/*
 * Holds profile fields for an update call, which Gson writes under each annotated key;
 * UpdateUserInfoRequest nests it under data.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

/**
 * With Gson's default settings, null fields are left out of the JSON, while the two flags,
 * cellphone and code are always sent.
 */
data class UpdateUserInfoParams(
    @SerializedName("name")
    var name: String? = null,

    @SerializedName("firstLastName")
    var firstLastName: String? = null,

    @SerializedName("secondLastName")
    var secondLastName: String? = null,

    @SerializedName("birthday")
    var birthday: String? = null,

    @SerializedName("genderId")
    var genderId: Int? = null,

    @SerializedName("newsletter")
    var newsletter: Boolean = false,

    @SerializedName("validateCellphone")
    var validateCellphone: Boolean = false,

    @SerializedName("cellphone")
    var cellphone: String = "",

    @SerializedName("code")
    var code: String = ""

)
