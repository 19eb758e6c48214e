/*
 * Gson body pairing address values with location codes; either part may be null.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class EditAddressRequest(
        @SerializedName("values") var values: EditAddressValues? = null,
        @SerializedName("location") var location: EditAddressLocation? = null
)
