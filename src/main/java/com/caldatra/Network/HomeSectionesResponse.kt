/*
 * Gson model for a home section: a description, a status flag, an optional icon and category, and
 * lists of blocks and categories.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class HomeSectionesResponse{

    @SerializedName("description")
    var description: String = ""

    @SerializedName("status")
    var status: Boolean = false

    @SerializedName("icon")
    var icon: ImageConfig? = null

    /**
     * This list starts empty, so a response without the key gives no blocks rather than null.
     */
    @SerializedName("blocks")
    var blocks: ArrayList<DashboardBlocksResponse> = arrayListOf()

    @SerializedName("category")
    var category: categorySectionHome? = null

    @SerializedName("categories")
    var categories: ArrayList<categoriesSectionHome> = arrayListOf()
}
