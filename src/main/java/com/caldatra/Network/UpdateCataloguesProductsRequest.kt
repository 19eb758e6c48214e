/*
 * Request body that sends a plain string list under catalog and CatalogueResponse objects under
 * catalogs; both default to empty lists.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class UpdateCataloguesProductsRequest(
    @SerializedName("catalog")
    var catalog: List<String> = ArrayList(),
    @SerializedName("catalogs")
    var catalogs: List<CatalogueResponse> = ArrayList())
