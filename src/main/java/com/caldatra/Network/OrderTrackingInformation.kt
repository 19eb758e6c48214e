/*
 * Holds one order's tracking details as Gson maps them from JSON keys of the same names. Fields
 * the payload leaves out keep their defaults of zero, an empty string or null.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class OrderTrackingInformation {

    @SerializedName("id")
    var id: Int = 0
    @SerializedName("ixtetecCode")
    var ixtetecCode: Int = 0
    @SerializedName("folio")
    var folio: String = ""
    /**
     * Stays null when the payload has no address, so callers must check it before use.
     */
    @SerializedName("address")
    var address: OrderTrackingAddress? = null
    @SerializedName("paymentMethodId")
    var paymentMethodId: Int = 0
    @SerializedName("shippingCost")
    var shippingCost: Int = 0
    @SerializedName("subtotal")
    var subtotal: Int = 0
    @SerializedName("total")
    var total: Int = 0
    @SerializedName("shoppingDate")
    var shoppingDate: String = ""
    @SerializedName("createdAt")
    var createdAt: String = ""
    @SerializedName("paymentName")
    var paymentName: String = ""
}
