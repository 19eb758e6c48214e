/*
 * Wraps a TaxDataRequest under the JSON key "data" for Gson serialization.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class DataNewTaxInfo(
    @SerializedName("data")
    var data: TaxDataRequest? = null
)
