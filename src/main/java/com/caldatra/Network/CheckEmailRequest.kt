/*
 * Gson request body that wraps the email-check parameters under a "data" key.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class CheckEmailRequest (
    @SerializedName("data")
    var data: CheckEmailParams?=null
)
