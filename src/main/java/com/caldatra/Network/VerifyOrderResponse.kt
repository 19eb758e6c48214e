/*
 * Gson response with a single valid flag, false unless the JSON sets it.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class VerifyOrderResponse {
    @SerializedName("valid")
    var valid = false
}
