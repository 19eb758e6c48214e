/*
 * JSON body for submitting a product review; Gson keys match the property names, and every field
 * defaults to empty or zero.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class CreateReviewRequest(
    @SerializedName("productCode")
    var productCode: String = "",
    @SerializedName("rating")
    var rating: Float = 0f,
    @SerializedName("title")
    var title: String = "",
    @SerializedName("message")
    var message: String = "",
    @SerializedName("photos")
    var photos: List<PhotosReviewInfo> = arrayListOf()
)
