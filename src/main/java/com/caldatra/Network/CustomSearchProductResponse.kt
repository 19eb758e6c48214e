/*
 * Holds search results: optional filters plus a product list that defaults to empty.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class CustomSearchProductResponse{

    @SerializedName("filters")
    var filters: GetFiltersResponse? = null

    @SerializedName("products")
    var products: List<CategoryItemResponse> = arrayListOf()
}
