/*
 * Gson model holding an optional numeric code, which is null when not set.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class ItemFilter {
    @SerializedName("code")
    var code: Int? = null
}
