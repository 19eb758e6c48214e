/*
 * Holds the inputs for generating a code for a cellphone. newAccount defaults to true.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class GenerateCodeParams (
        @SerializedName("cellphone")
        var cellphone: String = "",

        @SerializedName("newAccount")
        var newAccount: Boolean = true
)
