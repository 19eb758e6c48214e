/*
 * Gson result of a catalogue creation; created stays false when the key is missing.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class CreateCatalogueResponse {

    @SerializedName("created")
    var created = false
}
