/*
 * Request body whose data property is sent under the JSON key "email".
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class NewsletterRequest (
        @SerializedName("email")
        var data: String = ""
)
