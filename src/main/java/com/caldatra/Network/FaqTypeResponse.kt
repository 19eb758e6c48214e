/*
 * Gson model for an FAQ type record. Every field is nullable and defaults to null, so any missing
 * key stays null.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class FaqTypeResponse (
        @SerializedName("id")
        var id: Int? = null,

        @SerializedName("name")
        var name: String? = null,

        @SerializedName("description")
        var description: String? = null,

        @SerializedName("icon")
        var icon: String? = null
)
