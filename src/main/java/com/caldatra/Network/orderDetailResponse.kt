/*
 * Gson model of an order detail: its numeric id and an optional tracking address.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class orderDetailResponse {
    @SerializedName("id") var id: Int = 0
    @SerializedName("address") var address: OrderTrackingAddress? = null
}
