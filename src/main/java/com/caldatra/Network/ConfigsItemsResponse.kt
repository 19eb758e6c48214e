/*
 * Every parameter defaults to an empty string, so Kotlin also generates a no-argument constructor
 * Gson can use.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class ConfigsItemsResponse(

    @SerializedName("banner")
    var banner : String = "",

    @SerializedName("title")
    var title : String = "",

    @SerializedName("description")
    var description : String = ""

)
