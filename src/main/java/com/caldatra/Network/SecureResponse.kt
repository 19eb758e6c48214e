/*
 * Maps a reply with a redirect flag, a numeric response code, a status text and an auth URL; keys
 * missing from the JSON keep false, 0 and empty strings.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class SecureResponse {
    @SerializedName("redirect")
    var redirect: Boolean=false

    @SerializedName("responseCode")
    var responseCode: Int=0

    @SerializedName("status")
    var status: String=""

    @SerializedName("authUrl")
    var authUrl: String=""
}
