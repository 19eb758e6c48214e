/*
 * Wraps a ticket-save request under the JSON key "data".
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class DataSaveTicket (
    @SerializedName("data")
    var data: SaveTicketRequest? = null
)
