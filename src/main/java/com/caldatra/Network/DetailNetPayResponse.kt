/*
 * Gson-mapped payment result holding status, order, merchant reference and transaction token
 * strings, plus a nested 3-D Secure block.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class DetailNetPayResponse {

    @SerializedName("threeDSecureResponse")
    var threeDSecureResponse: SecureResponse? = null

    @SerializedName("transactionTokenId")
    var transactionTokenId: String = ""

    @SerializedName("status")
    var status: String = ""

    @SerializedName("orderId")
    var orderId: String = ""

    @SerializedName("merchantReferenceCode")
    var merchantReferenceCode: String = ""
}
