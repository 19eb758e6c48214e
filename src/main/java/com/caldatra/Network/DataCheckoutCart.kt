/*
 * Wraps a cart checkout request under a top-level data key.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class DataCheckoutCart(
    @SerializedName("data")
    var data: CheckoutRequestCart? = null
)
