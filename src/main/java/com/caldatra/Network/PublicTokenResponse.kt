/*
 * Receives a public-token reply through Gson, each property bound to the JSON key in its
 * annotation.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class PublicTokenResponse {

        /**
         * A JSON number for this key is read into a Double.
         */
        @SerializedName("storeId") var storeId: Double = 0.0
        @SerializedName("publicToken") var publicToken: String = ""
        @SerializedName("spanRouteNumber") var spanRouteNumber: String = ""
        @SerializedName("cardType") var cardType: String = ""
        @SerializedName("cardHolderName") var cardHolderName: String = ""
    }
