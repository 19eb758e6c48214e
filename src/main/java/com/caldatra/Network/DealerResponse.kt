/*
 * Response fields token, fullName and url, each left empty when its key is missing from the JSON.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class DealerResponse {
    @SerializedName("token") var token: String = ""
    @SerializedName("fullName") var fullName: String = ""
    @SerializedName("url") var url: String = ""
}
