/*
 * Describes one cart item for Gson serialization; shippingMethod and id default to null, which
 * Gson omits from the JSON unless configured to serialize nulls.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

/**
 * The other properties default to empty or zero.
 */
data class NewItemCartRequest(

        @SerializedName("product")
        var product: String = "",

        @SerializedName("article")
        var article: String = "",

        @SerializedName("size")
        var size: Float = 0f,

        @SerializedName("quantity")
        var quantity: Int = 0,

        @SerializedName("shippingMethod")
        var shippingMethod: ShippingMethodSelectedRequest? = null,

        @SerializedName("id")
        var id: Int? = null
)
