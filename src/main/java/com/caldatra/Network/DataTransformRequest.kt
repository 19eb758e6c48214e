/*
 * Request body that carries a list of URLs under the key "url", empty by default.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class DataTransformRequest (
    @SerializedName("url")
    var url: ArrayList<String> = arrayListOf()
)
