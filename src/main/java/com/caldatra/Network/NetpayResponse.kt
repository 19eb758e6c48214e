/*
 * Holds a payment reply parsed by Gson; absent keys keep their empty-string or null defaults.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class NetpayResponse {
    @SerializedName("status") var status: String=""
    @SerializedName("url") var url: String=""
    @SerializedName("detail") var detail: DetailNetPayResponse?=null
    @SerializedName("webHook") var webHook: String=""
}
