/*
 * Holds the bills and usoCFDI lists parsed from a JSON response; both start empty.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class TaxDataResponse {
    @SerializedName("bills")
    var bills: ArrayList<TaxData> = arrayListOf()

    @SerializedName("usoCFDI")
    var usoCFDI: ArrayList<CFDI>  = arrayListOf()

}
