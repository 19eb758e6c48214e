/*
 * Describes one product line of a tracked order, with each property bound to its JSON key through
 * Gson.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class ShippingMethodOrderProducts {
    /**
     * subtotal and unitPrice are inferred as Int from their 0 initializers, so Gson expects whole
     * numbers for them.
     */
    @SerializedName("subtotal")
    var subtotal = 0

    @SerializedName("unitPrice")
    var unitPrice = 0

    @SerializedName("productCode")
    var productCode: String=""

    @SerializedName("productDescription")
    var productDescription: String=""

    @SerializedName("size")
    var size: String=""

    @SerializedName("productImage")
    var productImage: String =""

}
