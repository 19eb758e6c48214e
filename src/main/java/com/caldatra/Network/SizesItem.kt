/*
 * One size in a sizes response, with its quantity, size and description text, and a list of
 * DetailSizes entries bound by Gson.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

class SizesItem {
    @SerializedName("quantity")
    var quantity: Int = 0

    @SerializedName("size")
    var size: String = ""

    @SerializedName("description")
    var description: String = ""

    @SerializedName("detail")
    var detail: ArrayList<DetailSizes> = ArrayList()
}
