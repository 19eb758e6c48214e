/*
 * Wraps a FavoriteAddressRequest under the "data" key of the body.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class FavoriteAddress(
        @SerializedName("data")
        var data: FavoriteAddressRequest? = null
)
