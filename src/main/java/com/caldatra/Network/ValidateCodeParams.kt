/*
 * Carries a code and cellphone for validation, and newAccount stays true unless set to false.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class ValidateCodeParams (
    @SerializedName("code")
    var code: String = "",

    @SerializedName("cellphone")
    var cellphone: String = "",

    @SerializedName("newAccount")
    var  newAccount: Boolean = true
)
