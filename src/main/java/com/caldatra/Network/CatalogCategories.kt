/*
 * Pairs a list of names with a category node, which stays null when absent.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class CatalogCategories(
        @SerializedName("name")
        var name: List<String> = mutableListOf(),
        @SerializedName("node")
        var node: Int? = null
){

}
