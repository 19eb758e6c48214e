/*
 * Reads the updated flag from a JSON response; it stays false when the key is missing.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class UpdateCatalogResponse {
    @SerializedName("updated")
    var updated: Boolean  = false
}
