/*
 * Wraps AddRecentlyProductParams under the JSON key data, which stays null unless supplied.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class AddRecentlyProductRequest(
    @SerializedName("data")
    var `data`: AddRecentlyProductParams? = null,
)
