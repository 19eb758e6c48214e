/*
 * Gson-mapped landing page payload with an instance number, two flags, id, url, title, description
 * and catalog strings, and a list of DashboardBlocksResponse blocks.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class LandingPageResponse {
    @SerializedName("instanceId")
    var instanceId: Int = 0
    @SerializedName("showProducts")
    var showProducts: Boolean = false
    @SerializedName("status")
    var status: Boolean = false
    @SerializedName("url")
    var url: String = ""
    @SerializedName("id")
    var id: String = ""
    @SerializedName("title")
    var title: String = ""
    @SerializedName("description")
    var description: String = ""
    @SerializedName("catalog")
    var catalog: String = ""
    /**
     * Starts as an empty mutable list, so blocks is never null before anything assigns it.
     */
    @SerializedName("blocks")
    var blocks: ArrayList<DashboardBlocksResponse> = ArrayList()
}
