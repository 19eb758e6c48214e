/*
 * Request body that wraps a home product query under a "data" key.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class HomeFilterProductRequest(
    @SerializedName("data")
    var data: QueryFilterHome? = null
)
