/*
 * Gson model of a code-generation result: a success flag and an optional nested error.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class GenerateCodeResponse {
    @SerializedName("success") var success: Boolean = false
    @SerializedName("error") var error: ErrorResponse? = null
}
