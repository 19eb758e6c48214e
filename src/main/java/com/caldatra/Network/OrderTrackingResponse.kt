/*
 * Gson-mapped wrapper for an order's detail, current status code and dealer; order and dealer stay
 * null when absent.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class OrderTrackingResponse {

    @SerializedName("order")
    var order: orderDetailResponse? = null
    @SerializedName("currentStatus")
    var currentStatus: Int = 0
    @SerializedName("dealer")
    var dealer: DealerResponse? = null
}
