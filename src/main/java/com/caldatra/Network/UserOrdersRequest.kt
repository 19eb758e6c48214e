/*
 * Wraps UserOrdersParams so the email travels under a data key.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class UserOrdersRequest (
    @SerializedName("data")
    var data: UserOrdersParams? = null
)
