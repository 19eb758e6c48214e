/*
 * Carries a status flag, which is true by default, and one text field for Gson serialization.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class StockRequest(
        @SerializedName("status")
        var status: Boolean = true,
        @SerializedName("products")
        var deliveryDays: String = ""
)
