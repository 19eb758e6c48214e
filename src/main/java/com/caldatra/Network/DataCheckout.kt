/*
 * Wraps a checkout request under a nullable top-level data key.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class DataCheckout(

    @SerializedName("data")
    var data: CheckoutRequest? = null
)
