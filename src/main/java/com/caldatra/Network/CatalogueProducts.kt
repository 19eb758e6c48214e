/*
 * Wraps one product code: a missing key gives "", and an explicit JSON null gives null.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class CatalogueProducts {

    @SerializedName("code")
    var code :String? = ""

}
