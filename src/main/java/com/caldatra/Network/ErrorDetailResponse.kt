/*
 * Gson-mapped error code and message, each empty until parsed.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class ErrorDetailResponse {
    @SerializedName("code")
    var code: String = ""

    @SerializedName("message")
    var message: String = ""
}
