/*
 * Gson model of an error body that carries only an optional message.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class ErrorResponse {
    @SerializedName("message") var message: String? = null
}
