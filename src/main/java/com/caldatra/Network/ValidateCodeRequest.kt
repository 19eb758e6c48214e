/*
 * Gson request body that wraps a ValidateCodeParams under the "data" key.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class ValidateCodeRequest(
        @SerializedName("data")
        var data: ValidateCodeParams? = null
)
