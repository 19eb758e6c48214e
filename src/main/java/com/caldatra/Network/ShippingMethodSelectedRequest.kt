/*
 * Request body Gson writes with id, branch and carrier keys; every argument defaults to zero or
 * empty.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class ShippingMethodSelectedRequest (
    @SerializedName("id") var id: Int =0,
    @SerializedName("branch") var branch: String ="",
    @SerializedName("carrier") var carrier: String = ""
        )
