/*
 * Request body that Gson writes as JSON with the keys product, size and article.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class SelectStoreRequest(
    @SerializedName("product") var product: String="",
    @SerializedName("size") var size: Float = 0f,
    @SerializedName("article") var article: String  = ""
)
