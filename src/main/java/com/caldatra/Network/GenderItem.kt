/*
 * Holds a single string read from the "descipcion" key, empty by default.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class GenderItem (
        @SerializedName("descipcion")
        var descipcion: String? = ""
)
