/*
 * Gson-mapped checkout summary of product count and subtotal, both zero when the payload omits
 * them.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class PaymentInfoCheckout {


    @SerializedName("totalProducts")
    var totalProducts: Int = 0

    @SerializedName("subtotal")
    var subtotal: Float = 0.toFloat()

}
