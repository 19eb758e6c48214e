/*
 * Describes one payment card sent by the server, with Gson filling each property from the JSON key
 * given in its SerializedName.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-arg constructor that Gson can use, and
 * absent keys keep these values, such as a null token.
 */
data class CardResponse(
        @SerializedName("id")
        var id:Int = 0,
        @SerializedName("titular")
        var titular:String = "",
        @SerializedName("alias")
        var alias:String = "",
        @SerializedName("type")
        var type:String = "",
        @SerializedName("number")
        var number:String = "",
        @SerializedName("expirationMonth")
        var expirationMonth :String = "",
        @SerializedName("expirationYear")
        var expirationYear:String = "",
        @SerializedName("token")
        var token: CardTokenResponse? = null,
        @SerializedName("checked")
        var checked: Boolean = false,
        @SerializedName("selected")
        var selected: Boolean = false
){

}
