/*
 * Wraps a newsletter request under the JSON key "data".
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class DataNewsletter (
    @SerializedName("data")
    var data: NewsletterRequest? = null
)
