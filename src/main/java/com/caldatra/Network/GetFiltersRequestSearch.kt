/*
 * Holds the same QueryFilter, but nested under the "filter" key instead of "data".
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class GetFiltersRequestSearch (
        @SerializedName("filter")
        var filter: QueryFilter? = null
)
