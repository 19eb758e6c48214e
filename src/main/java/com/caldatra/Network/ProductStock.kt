/*
 * Gson-mapped stock flag plus a delivery-days value kept as raw text.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class ProductStock {
    @SerializedName("status")
    var status: Boolean = false

    @SerializedName("deliveryDays")
    var deliveryDays: String = ""
}
