/*
 * Carries a points balance plus QR and barcode values and their image strings, read by Gson from
 * the annotated keys.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class BluePointsAuth {
    @SerializedName("balance") var balance: Double = 0.0
    @SerializedName("qr") var qr: String = ""
    @SerializedName("barcode") var barcode: String = ""
    @SerializedName("qrImage") var qrImage: String = ""
    @SerializedName("barcodeImage") var barcodeImage: String = ""
}
