/*
 * Request body pairing an Int billId with a Double addressId, both zero by default.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class AddressDeleteRequest(
    @SerializedName("billId")
    var billId: Int = 0,
    @SerializedName("addressId")
    var addressId: Double = 0.0,
)
