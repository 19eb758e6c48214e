/*
 * Gson fills this mutable holder from a JSON object with id, node, father, description and key,
 * and any field missing from the JSON keeps its empty or zero default.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class categoriesSectionHome(
        @SerializedName("id") var id: String = "",
        @SerializedName("node") var node: Int = 0,
        @SerializedName("father") var father: Int = 0,
        @SerializedName("description") var description: String= "",
        @SerializedName("key") var key: String= ""

)
