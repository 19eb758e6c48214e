/*
 * Gson-mapped PayPal reply holding an id, a status string and a links list that starts empty.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class PaypalResponse {
    @SerializedName("id")
    var id: String = ""
    @SerializedName("status")
    var status: String = ""
    @SerializedName("links")
    var links: List<LinksPaypal> = ArrayList()
}
