/*
 * Pairs a card id with optional card details for Gson to map to and from JSON.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class CardInfoOpenPay(
    @SerializedName("id")
    var id: String = "",

    @SerializedName("card")
    var card: CardDetailOpenPay? = null
)
