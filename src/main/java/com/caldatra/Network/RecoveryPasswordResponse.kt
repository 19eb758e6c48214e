/*
 * Maps a JSON body that carries one boolean under the "sent" key.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class RecoveryPasswordResponse(
    @SerializedName("sent") var sent: Boolean
)
