/*
 * Gson target for a response with a folio, payment details, an address, a shipping method and a
 * success flag.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

/**
 * Because every property has a default, the class has a no-arg constructor, so Gson keeps these
 * defaults for keys the JSON lacks.
 */
class EntityResponse {
    @SerializedName("folio")
    var folio: String = ""

    @SerializedName("paymentMethod")
    var paymentMethod: String = ""

    @SerializedName("quantity")
    var quantity: String = ""

    @SerializedName("ixtetecCode")
    var ixtetecCode: String? = ""

    @SerializedName("crediValeFolio")
    var crediValeFolio: String? = ""

    @SerializedName("date")
    var date: String = ""

    @SerializedName("address")
    var address: AddressEntityResponse? = null

    /**
     * Nullable, so a missing key leaves it null rather than 0.
     */
    @SerializedName("shippingMethod")
    var shippingMethod: Int? = null

    @SerializedName("success")
    var success: Boolean = false

    @SerializedName("referenceOXXO")
    var referenceOXXO: String? = ""

    @SerializedName("barcodeOXXO")
    var barcodeOXXO: String? = ""
}
