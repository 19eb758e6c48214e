/*
 * Parsed account-creation reply; absent keys leave created false and message null.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class NewAccountResponse {
    @SerializedName("created") var created: Boolean=false
    @SerializedName("message") var message: String? = null
}
