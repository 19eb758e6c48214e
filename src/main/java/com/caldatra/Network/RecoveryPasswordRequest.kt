/*
 * Wraps the email info object under a "data" key for Gson; the wrapped object defaults to null.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class RecoveryPasswordRequest(
    @SerializedName("data") var data: RecoveryPasswordRequestInfo? = null
)
