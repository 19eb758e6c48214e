/*
 * Gson request body that nests a ValidateCredivale object under "data".
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class ValidateCredivaleRequest(
        @SerializedName("data")
        var data:ValidateCredivale? = null,
)
