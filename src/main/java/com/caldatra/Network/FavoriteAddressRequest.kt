/*
 * Carries the address id, which stays 0 when it is not set.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class FavoriteAddressRequest(
        @SerializedName("addressId")
        var addressId: Int = 0
)
