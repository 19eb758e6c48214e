/*
 * Sends a QueryFilter nested under the "data" key.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class GetFiltersRequest(
        @SerializedName("data")
        var data: QueryFilter? = null
)
