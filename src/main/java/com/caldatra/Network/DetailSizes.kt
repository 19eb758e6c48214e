/*
 * Gson-mapped stock entry for one size at a branch; every field, stock included, is carried as a
 * string.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class DetailSizes {

    @SerializedName("sku")
    var sku: String = ""

    @SerializedName("article")
    var article: String = ""

    @SerializedName("stock")
    var stock: String = ""

    @SerializedName("size")
    var size: String = ""

    @SerializedName("branch")
    var branch: String = ""

    @SerializedName("message")
    var message: String = ""
}
