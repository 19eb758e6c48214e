/*
 * Single-field payload naming a product, nested as data in AddRecentlyProductRequest.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class AddRecentlyProductParams(
    @SerializedName("product")
    var product: String ="",
)
