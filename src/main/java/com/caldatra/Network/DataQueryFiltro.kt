/*
 * Wraps a filter query under the JSON key "data" for sending.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class DataQueryFiltro (
    @SerializedName("data")
    var data: QueryFiltro? = null
)
