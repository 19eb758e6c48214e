/*
 * Maps a product's overall rating and its comment list; keys missing from the JSON leave 0 and an
 * empty list.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class ReviewsProductResponse {
    @SerializedName("rating")
    var rating: Float = 0f

    @SerializedName("comments")
    var comments: MutableList<ProductsComments> = mutableListOf()
}
