/*
 * Wraps an address-delete request under a top-level data key.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class DataAddressDeleteRequest(

    @SerializedName("data")
    var data: AddressDeleteRequest? = null
)
