/*
 * Wraps a CreateReviewRequest under the JSON key "data" for Gson serialization.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class DataCreateReview(
    @SerializedName("data")
    var data: CreateReviewRequest? = null
)
