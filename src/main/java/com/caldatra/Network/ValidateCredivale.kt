/*
 * Gson payload that pairs a folio with an amount, both as nullable strings.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class ValidateCredivale(
        @SerializedName("folio")
        var folio:String? = null,
        @SerializedName("amount")
        var amount:String? = null,
)
