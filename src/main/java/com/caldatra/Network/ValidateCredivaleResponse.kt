/*
 * Gson response that holds a validate flag, false unless set, and a message.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class ValidateCredivaleResponse {
    @SerializedName("validate")
    var validate = false

    @SerializedName("message")
    var message = ""
}
