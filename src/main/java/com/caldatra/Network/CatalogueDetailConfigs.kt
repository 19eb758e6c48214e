/*
 * Holds settings for a catalog, nested as CatalogDetailResponse.configs. Counts such as
 * columnsPerPage, productsPerPage and productsLimit arrive as strings, so a caller must convert
 * them before doing arithmetic.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class CatalogueDetailConfigs {

    @SerializedName("withBluePoints")
    var withBluePoints :Boolean = false

    @SerializedName("withDiscount")
    var withDiscount :Boolean = false

    @SerializedName("coverImageUrl")
    var coverImageUrl :String = ""

    @SerializedName("backCoverImageUrl")
    var backCoverImageUrl :String = ""

    @SerializedName("columnsPerPage")
    var columnsPerPage :String = ""

    @SerializedName("catalogPresentation")
    var catalogPresentation :String = ""

    @SerializedName("productsPerPage")
    var productsPerPage :String = ""

    /**
     * These lists start empty when their keys are missing; brands holds plain integers rather than
     * CatalogBrandItem objects.
     */
    @SerializedName("productsCodes")
    var productsCodes :MutableList<String> = mutableListOf()

    @SerializedName("categories")
    var categories :MutableList<CatalogDetailCategoryItem> = mutableListOf()

    @SerializedName("brands")
    var brands :MutableList<Int> = mutableListOf()

    @SerializedName("productsLimit")
    var productsLimit :String = ""

    @SerializedName("order")
    var order :String = ""

}
