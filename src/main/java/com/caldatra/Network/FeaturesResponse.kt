/*
 * Holds a description and value pair of strings, both empty by default.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class FeaturesResponse{
    @SerializedName("description")
    var description: String = ""

    @SerializedName("value")
    var value: String = ""
}
