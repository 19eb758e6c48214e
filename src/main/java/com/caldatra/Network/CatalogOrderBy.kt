/*
 * Holds one sort option as a label and value, both null when missing.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class CatalogOrderBy(
    @SerializedName("label")
    var label: String? = null,
    @SerializedName("value")
    var value: String? = null
){

}
