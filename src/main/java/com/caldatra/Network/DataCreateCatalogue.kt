/*
 * Wraps a CreateCatalogueRequest under the JSON key "data" for Gson serialization.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class DataCreateCatalogue(
    @SerializedName("data")
    var data: CreateCatalogueRequest? = null
)
