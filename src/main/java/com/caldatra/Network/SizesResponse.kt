/*
 * Wraps a list of SizesItem entries and a stock flag read from JSON.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

class SizesResponse {
    @SerializedName("sizes")
    var sizes: ArrayList<SizesItem> = ArrayList()

    /**
     * This stays true when the JSON has no stock key.
     */
    @SerializedName("stock")
    var stock: Boolean = true
}
