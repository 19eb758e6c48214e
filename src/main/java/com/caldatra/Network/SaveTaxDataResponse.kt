/*
 * Maps a JSON body with a "success" flag that stays false when the key is absent.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class SaveTaxDataResponse {
    @SerializedName("success")
    var success: Boolean=false

}
