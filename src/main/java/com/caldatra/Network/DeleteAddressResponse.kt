/*
 * Response telling whether an address was deleted, null when the key is absent.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class DeleteAddressResponse (
    @SerializedName("deleted")
    var deleted: Boolean? = null
)
