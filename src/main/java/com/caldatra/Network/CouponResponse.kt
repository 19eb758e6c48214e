/*
 * Coupon fields carry no @SerializedName, so Gson matches JSON keys to these exact property names.
 */
package com.caldatra.Network

class CouponResponse {

    var id = 0
    var status = 0
    var name = ""
    var description = ""
    var percentageDiscount = ""
    var priceDiscount : String? = ""
    var endDate = ""
    var createdAt = ""
    var updatedAt = ""

}
