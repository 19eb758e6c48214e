/*
 * Gson-mapped reply holding a created flag and a string id.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class AddCatalogResponse {
    @SerializedName("created")
    var created = false

    @SerializedName("id")
    var id = ""
}
