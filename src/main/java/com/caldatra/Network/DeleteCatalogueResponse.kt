/*
 * Response telling whether a catalogue was deleted, false when the key is absent.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class DeleteCatalogueResponse {
    @SerializedName("deleted") var deleted: Boolean = false
}
