/*
 * Gson model pairing the category and brand lists of one JSON reply; both start empty, so a
 * missing key gives an empty list.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class CategoriesAndBrandsResponse {
    @SerializedName("categories")
    var categories : List<CatalogCategoryItem> = ArrayList<CatalogCategoryItem>()

    @SerializedName("brands")
    var brands : List<CatalogBrandItem> = ArrayList<CatalogBrandItem>()
}
