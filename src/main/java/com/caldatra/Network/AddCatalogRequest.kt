/*
 * Holds catalog settings to be written as JSON under the keys in its SerializedName annotations.
 * Brands defaults to an empty list and every other field to null, so callers set only what they
 * need.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

/**
 * Counts and limits such as columnsPerPage and productsLimit are typed as String, and equality or
 * copy covers all fifteen properties.
 */
data class AddCatalogRequest(
    @SerializedName("coverImage")
    var coverImage: CoverImage? = null,

    @SerializedName("backCoverImage")
    var backCoverImage: CoverImage? = null,

    @SerializedName("brands")
    var brands: List<Int> = ArrayList(),

    @SerializedName("businessUnit")
    var businessUnit: Int? = null,

    @SerializedName("catalogPresentation")
    var catalogPresentation: String? = null,

    @SerializedName("categories")
    var categories: List<CatalogCategories>? = null,

    @SerializedName("columnsPerPage")
    var columnsPerPage: String? = null,

    @SerializedName("name")
    var name: String? = null,

    @SerializedName("order")
    var order: CatalogOrderBy? = null,

    @SerializedName("productsLimit")
    var productsLimit: String? = null,

    @SerializedName("productsPerPage")
    var productsPerPage: String? = null,

    @SerializedName("productsQuery")
    var productsQuery: String? = null,

    @SerializedName("withBluePoints")
    var withBluePoints: Boolean? = null,

    @SerializedName("withDiscount")
    var withDiscount: Boolean? = null,

    @SerializedName("_id")
    var _id: String? = null,

    )
