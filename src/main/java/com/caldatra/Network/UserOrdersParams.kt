/*
 * Carries the email for an orders query, which UserOrdersRequest nests under data.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class UserOrdersParams (
    @SerializedName("email")
    var email: String? = null
)
