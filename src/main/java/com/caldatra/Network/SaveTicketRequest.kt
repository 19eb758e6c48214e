/*
 * Pairs an email with a ticket string, both empty by default, under the JSON keys of the same
 * names.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class SaveTicketRequest(
    @SerializedName("email") var email: String = "",
    @SerializedName("ticket") var ticket: String = ""
)
