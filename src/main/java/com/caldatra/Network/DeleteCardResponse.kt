/*
 * Response carrying a card status, which is 0 when the key is absent.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class DeleteCardResponse {
    @SerializedName("status") var status: Int = 0
}
