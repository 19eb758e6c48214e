/*
 * Groups payment options into card, credit and money lists that Gson fills from the matching keys.
 * Each list starts empty, so a missing key leaves it empty rather than null.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class PaymentMethodsCheckout {

    @SerializedName("cards")
    var cards: ArrayList<PaymentMethodsResponse> = ArrayList()

    @SerializedName("credit")
    var credit: ArrayList<PaymentMethodsResponse> = ArrayList()

    @SerializedName("money")
    var money: ArrayList<PaymentMethodsResponse> = ArrayList()

}
