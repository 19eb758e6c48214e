/*
 * Wraps a single query string, sent under the JSON key query.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class QueryFiltro(
    @SerializedName("query") var query :String = ""
)
