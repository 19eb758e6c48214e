/*
 * Holds the chosen shipping method's id together with store name and store address text.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class ShippingMethodSelected {
    @SerializedName("id")
    var id = 0

    @SerializedName("store")
    var store: String = ""

    @SerializedName("addressStore")
    var addressStore: String = ""
}
