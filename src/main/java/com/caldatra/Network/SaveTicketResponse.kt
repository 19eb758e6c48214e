/*
 * Maps an integer state, a boolean status and a message; keys missing from the JSON keep 0, false
 * and an empty string.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class SaveTicketResponse {
    @SerializedName("state")
    var state: Int = 0

    @SerializedName("status")
    var status: Boolean = false

    @SerializedName("message")
    var message: String = ""
}
