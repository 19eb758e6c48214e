/*
 * Lists the names under one category node, as used in CatalogueDetailConfigs.categories.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class CatalogDetailCategoryItem {

    @SerializedName("node")
    var node :Int = 0

    @SerializedName("name")
    var name :MutableList<String> = mutableListOf()


}
