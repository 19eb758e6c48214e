/*
 * Holds one email address, serialized by Gson under the "email" key and empty by default.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class RecoveryPasswordRequestInfo(
    @SerializedName("email") var email: String = ""
)
