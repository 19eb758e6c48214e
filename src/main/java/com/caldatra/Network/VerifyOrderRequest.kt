/*
 * Gson request body that sends one folio string, empty unless set.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class VerifyOrderRequest(
        @SerializedName("folio")
        var folio:String = ""
)
