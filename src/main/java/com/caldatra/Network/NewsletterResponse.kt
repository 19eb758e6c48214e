/*
 * Response holding one subscribed flag, false when the key is absent.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class NewsletterResponse (
        @SerializedName("subscribed")
        var subscribed: Boolean = false
)
