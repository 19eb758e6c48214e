/*
 * Card-delete parameters whose status defaults to 2 when it is not set.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class DeleteCardParams (
    @SerializedName("status")
    var status: Int = 2
)
