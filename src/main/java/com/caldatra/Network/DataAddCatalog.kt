/*
 * Wraps a catalog-add request under a top-level data key.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class  DataAddCatalog(
    @SerializedName("data")
    var data: AddCatalogRequest? = null
)
