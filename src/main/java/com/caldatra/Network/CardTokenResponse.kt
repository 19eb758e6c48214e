/*
 * Models the object held in CardResponse.token: card details, a nested public token and several
 * identifying values, each null or empty when absent.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class CardTokenResponse {

    @SerializedName("card")
    var card: CardDetailOpenPay? = null

    @SerializedName("merchantId")
    var merchantId: Double = 0.0

    @SerializedName("token")
    var token: PublicTokenResponse? = null

    @SerializedName("id")
    var id: String = ""

    @SerializedName("username")
    var username: String = ""

}
