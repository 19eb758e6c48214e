/*
 * Gson model for one home-screen block, holding its identifiers, type id, title, ordering values,
 * and optional nested configs and product query.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class HomeBlocksResponse {

    @SerializedName("id")
    var id: String = ""

    @SerializedName("description")
    var description: String = ""

    @SerializedName("instanceId")
    var instanceId: Int = 0

    @SerializedName("blockTypeId")
    var blockTypeId: Int = 0

    @SerializedName("eventDate")
    var eventDate: String? = null

    @SerializedName("configs")
    var configs: BlockConfigsResponse? = null

    @SerializedName("query")
    var query: QueryFilterHome? = null

    @SerializedName("title")
    var title: String = ""

    @SerializedName("order")
    var order: String = ""

    @SerializedName("position")
    var position: Int = 0

    /**
     * This field is nullable but starts as an empty string, so a missing key leaves "" while an
     * explicit JSON null sets null; callers must handle both cases.
     */
    @SerializedName("landingId")
    var landingId: String? = ""

    @SerializedName("identifier")
    var identifier: String? = ""
}
