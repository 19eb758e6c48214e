/*
 * Carries a card request for Gson serialization, with a nested CardInfoOpenPay holding a card id
 * and card details.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

/**
 * String fields default to empty, so any left unset serialize as empty strings; cardInfo starts
 * null.
 */
data class CardOpenPayReques(
    @SerializedName("type")
    var type: String = "",
    @SerializedName("number")
    var number: String = "",
    @SerializedName("month")
    var month: String = "",
    @SerializedName("year")
    var year: String = "",
    @SerializedName("cvv")
    var cvv: String = "",
    @SerializedName("titular")
    var titular: String = "",
    @SerializedName("alias")
    var alias: String = "",
    @SerializedName("token")
    var token: String = "",
    @SerializedName("deviceId")
    var deviceId: String = "",
    @SerializedName("cardInfo")
    var cardInfo: CardInfoOpenPay? = null
)
