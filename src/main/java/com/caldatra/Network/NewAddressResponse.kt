/*
 * Parsed address-creation reply; createdAddress stays null unless the JSON includes it.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class NewAddressResponse {
    @SerializedName("created") var created: Boolean=false
    @SerializedName("createdAddress") var createdAddress: AddressResponse?= null
}
