/*
 * Describes a filter source by module, url and query parameters.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class FilterInfo {
    @SerializedName("module")
    var module: String = ""

    @SerializedName("url")
    var url: String = ""

    /**
     * It starts empty, but a JSON null replaces it with null.
     */
    @SerializedName("queryParams")
    var queryParams: ArrayList<QueryParamsInfo>? = arrayListOf()
}
