/*
 * Gson stock info where status defaults to true and deliveryDays to an empty string.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class WithStock(
        @SerializedName("status")
        var status:Boolean = true,

        @SerializedName("deliveryDays")
        var deliveryDays:String = "",
)
