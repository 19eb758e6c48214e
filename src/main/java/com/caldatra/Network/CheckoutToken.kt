/*
 * Gson-mapped card token data for checkout: holder name, card type, public token and route number
 * as nullable strings, plus a store id.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class CheckoutToken {

    @SerializedName("cardHolderName")
    var  cardHolderName: String? = null

    @SerializedName("cardType")
    var   cardType: String? = null

    @SerializedName("publicToken")
    var  publicToken: String? = null

    @SerializedName("spanRouteNumber")
    var spanRouteNumber: String? = null

    /**
     * Stays 0 when the key is missing.
     */
    @SerializedName("storeId")
    var storeId: Int = 0
}
