/*
 * Gson-mapped FAQ entry; answer and question stay null if absent.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class FaqResponse(
        @SerializedName("answer") var answer: String? = null,
        @SerializedName("question") var question: String? = null
)
