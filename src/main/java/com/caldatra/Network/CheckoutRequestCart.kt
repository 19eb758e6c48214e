/*
 * Cart-wide checkout request body that sends only the credit flag, coupon and points amount.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class CheckoutRequestCart (

    @SerializedName("isCredit")
    var isCredit: Boolean = false,

    @SerializedName("coupon")
    var coupon: String = "",

    @SerializedName("bluePoints")
    var bluepoints: Double = 0.0


)
