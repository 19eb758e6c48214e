/*
 * Holds two Gson-mapped lists of category items, read from the "seen" and "recomendation" keys.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class ProductSeenResponse {
    @SerializedName("seen")
    var seen: ArrayList<CategoryItemResponse>? = ArrayList()

    @SerializedName("recomendation")
    var recomendation: ArrayList<CategoryItemResponse>? = ArrayList()
}
