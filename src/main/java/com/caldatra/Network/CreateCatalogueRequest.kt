/*
 * Request body Gson serializes under name and description keys, both empty unless set.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class CreateCatalogueRequest(

    @SerializedName("name")
    var name : String = "",

    @SerializedName("description")
    var description : String = ""

)
