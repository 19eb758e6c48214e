/*
 * Order-creation result filled by Gson: a created flag, an integer paymentWay, nested netpay and
 * paypal objects that stay null unless present, and several string fields.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class CreateOrderResponse {

    @SerializedName("created")
    var created = false

    @SerializedName("netpay")
    var netpay : NetpayResponse? = null

    @SerializedName("paymentWay")
    var paymentWay = 0

    @SerializedName("paypal")
    var paypal : PaypalResponse? = null

    @SerializedName("order")
    var order = ""

    /**
     * These four are nullable despite empty-string defaults, so reading them needs a null check.
     */
    @SerializedName("reference")
    var reference : String? = ""

    @SerializedName("barcode")
    var barcode : String? = ""

    @SerializedName("body")
    var body : String? = ""

    @SerializedName("url")
    var url : String? = ""

    @SerializedName("ticket")
    var ticket = ""



}
