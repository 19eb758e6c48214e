/*
 * Holds the parsed reply to adding a card: added defaults to false, while card and error stay null
 * unless supplied.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class NewCardResponse {
    @SerializedName("card")
    var card : CardResponse? = null

    @SerializedName("added")
    var added : Boolean = false

    @SerializedName("error")
    var error : ErrorResponse? = null
}
