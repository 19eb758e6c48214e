/*
 * Holds tracking details: nullable order information plus a list of shipping methods, which stays
 * empty unless the JSON supplies one.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class OrderTrackingDetailResponse {
    @SerializedName("information")
    var information: OrderTrackingInformation? = null

    @SerializedName("shippingMethods")
    var shippingMethods: List<ShippingMethodOrderTracking> = mutableListOf()
}
