/*
 * Describes one dashboard block: numeric type and instance ids, string id and type, plus a
 * nullable layout configuration.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class DashboardBlocksResponse {
    @SerializedName("blockTypeId")
    var blockTypeId: Int = 0

    @SerializedName("configs")
    var configs: DashboardConfigsResponse? = null

    @SerializedName("instanceId")
    var instanceId: Int = 0

    @SerializedName("id")
    var id: String = ""

    @SerializedName("type")
    var type: String = ""
}
