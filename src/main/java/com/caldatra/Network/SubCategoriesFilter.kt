/*
 * Gson model of one subcategory filter option with its item count and checked flag.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class SubCategoriesFilter(){

    @SerializedName("id")
    var id = ""

    @SerializedName("description")
    var description = ""

    @SerializedName("count")
    var count = 0

    @SerializedName("checked")
    var checked = false
}
