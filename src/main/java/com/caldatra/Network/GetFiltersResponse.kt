/*
 * Holds the filter options returned for a query: a distance string, several counts and one list
 * for each facet type. Every field is nullable, so callers must handle null even where a field
 * defaults to empty or zero.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class GetFiltersResponse {
    /**
     * Distance is kept as text, not as a number.
     */
    @SerializedName("distance")
    var distance: String?=""

    @SerializedName("offers")
    var offers: Int?=0

    /**
     * Each list starts as an empty ArrayList, but a JSON null replaces it.
     */
    @SerializedName("branches")
    var branches: List<BranchesFilter>?= arrayListOf()

    @SerializedName("subcategories")
    var subcategories: List<SubCategoriesFilter>?= arrayListOf()

    @SerializedName("brands")
    var brands: List<BrandsFilter>?= arrayListOf()

    @SerializedName("sizes")
    var sizes: List<SizesFilter>?= arrayListOf()

    @SerializedName("attributes")
    var attributes: List<AttributesFilter>?= arrayListOf()

    @SerializedName("prices")
    var prices: List<PricesFilter>?= arrayListOf()

    @SerializedName("genders")
    var genders: List<GendersFilter>?= arrayListOf()

    @SerializedName("count")
    var count: Int?=0

    @SerializedName("bluePoints")
    var bluePoints: Int?= 0

    @SerializedName("zones")
    var zones: List<ZonesFilter>?= arrayListOf()
}
