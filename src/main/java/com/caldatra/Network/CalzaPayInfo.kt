/*
 * Carries QR and barcode values with their image strings, plus a discount and a validity. All are
 * strings that default to empty.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class CalzaPayInfo {
    @SerializedName("qrImage") var qrImage: String = ""
    @SerializedName("barcodeImage") var barcodeImage: String = ""
    @SerializedName("discount") var discount: String = ""
    @SerializedName("qr") var qr: String = ""
    @SerializedName("barcode") var barcode: String = ""
    @SerializedName("validity") var validity: String = ""
}
