/*
 * Gson-mapped set of checkout amounts, each a Float that stays 0 when its key is missing.
 * CheckoutResponse holds three of these: general, cash and credit prices.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class CheckoutPrices {
    @SerializedName("subtotal")
    var subtotal = 0f

    @SerializedName("saved")
    var saved = 0f

    @SerializedName("discount")
    var discount = 0f

    @SerializedName("shipping")
    var shipping = 0f

    @SerializedName("total")
    var total = 0f

    @SerializedName("recharge")
    var recharge = 0f

    @SerializedName("shippingCost")
    var shippingCost = 0f

}
