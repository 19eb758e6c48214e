/*
 * Gson-mapped user review: a rating, title, message, user string and attached image configs,
 * defaulting to zero, empty text or an empty list.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class ProductsComments {

    @SerializedName("rating")
    var rating: Float = 0f

    @SerializedName("title")
    var title: String = ""

    @SerializedName("message")
    var message: String = ""

    @SerializedName("user")
    var user: String = ""

    @SerializedName("photos")
    var photos: List<ImageConfig> = ArrayList()
}
