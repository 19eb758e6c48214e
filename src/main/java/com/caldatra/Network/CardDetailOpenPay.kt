/*
 * Holds payment card details that Gson maps to and from JSON under the snake_case keys named in
 * each annotation.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

/**
 * Only address and creation_date can be null; the other fields default to empty strings.
 */
data class CardDetailOpenPay(
    @SerializedName("card_number")
    var card_number: String = "",
    @SerializedName("holder_name")
    var holder_name: String = "",
    @SerializedName("expiration_year")
    var expiration_year: String = "",
    @SerializedName("expiration_month")
    var expiration_month: String = "",
    @SerializedName("address")
    var address: String? = null,
    @SerializedName("creation_date")
    var creation_date: String? = null,
    @SerializedName("brand")
    var brand: String = ""
)
