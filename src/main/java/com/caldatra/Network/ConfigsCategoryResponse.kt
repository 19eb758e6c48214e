/*
 * Gson-mapped category entry pairing an integer node with a list of name strings.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class ConfigsCategoryResponse {

    @SerializedName("node")
    var node = 0

    @SerializedName("name")
    var name = arrayListOf<String>()

}
