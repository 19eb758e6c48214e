/*
 * Gson-mapped voucher payload: a status flag, folio, amount and ine strings, an image held as a
 * string, and its name, file type and uuid.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class DigitalVale(
    @SerializedName("status")
    var status: Boolean = false,
    @SerializedName("folio")
    var folio: String = "",
    @SerializedName("amount")
    var amount: String = "",
    @SerializedName("ine")
    var ine: String = "",
    @SerializedName("credivaleImg")
    var credivaleImg: String = "",
    @SerializedName("imgName")
    var imgName: String="",
    @SerializedName("typeFile")
    var typeFile: String="jpg",
    @SerializedName("uuid")
    var uuid: String=""
)
