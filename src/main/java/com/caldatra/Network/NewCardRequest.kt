/*
 * Carries the details of a new card for Gson serialization, with each property written under the
 * JSON key named in its SerializedName annotation.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

/**
 * Every property defaults to an empty string, so Kotlin also generates a no-argument constructor.
 */
data class NewCardRequest(
        @SerializedName("type")
        var type: String = "",

        @SerializedName("number")
        var number: String = "",

        @SerializedName("month")
        var month: String = "",

        @SerializedName("year")
        var year: String = "",

        @SerializedName("cvv")
        var cvv: String = "",

        @SerializedName("titular")
        var titular: String = "",

        @SerializedName("alias")
        var alias: String = ""
)
