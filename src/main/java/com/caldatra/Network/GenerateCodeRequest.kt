/*
 * Wraps GenerateCodeParams under the "data" key of the request body.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class GenerateCodeRequest (
        @SerializedName("data")
        var data: GenerateCodeParams? = null
)
