/*
 * Reads the "updated" flag from a reply; it is false unless set.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class FavoriteAddressResponse {
    @SerializedName("updated")
    var updated: Boolean = false
}
