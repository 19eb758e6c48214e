/*
 * Gson model of one node in a menu tree, holding its label, an optional image, its brands and
 * filter, and a selected flag for the UI.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class MenuResponse {
    @SerializedName("id") var id: String = ""
    @SerializedName("key") var key: String = ""
    @SerializedName("node") var node: Int = 0
    @SerializedName("description") var description: String = ""
    @SerializedName("image") var image: String? = null
    @SerializedName("count") var count: Int? = 0
    /**
     * Each sub-node is itself a MenuResponse, so the tree can nest to any depth; an absent key
     * leaves an empty list.
     */
    @SerializedName("subNodes") var subNodes: ArrayList<MenuResponse> = arrayListOf()
    @SerializedName("brands") var brands: ArrayList<MenuBrands> = arrayListOf()
    @SerializedName("filter") var filter: FilterInfo? = null
    @SerializedName("selected") var selected: Boolean = false
}
