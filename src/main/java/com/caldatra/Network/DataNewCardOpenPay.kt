/*
 * Pairs a CardOpenPayReques under "data" with a "deviceId" string that defaults to empty.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class DataNewCardOpenPay(
    @SerializedName("data")
    var data: CardOpenPayReques? = null,
    @SerializedName("deviceId")
    var deviceId: String? = ""
)
