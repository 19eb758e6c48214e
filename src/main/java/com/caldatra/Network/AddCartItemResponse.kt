/*
 * Gson-mapped reply whose three flags stay false when their JSON keys are absent.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class AddCartItemResponse {
    @SerializedName("added")
    var added = false

    @SerializedName("updated")
    var updated = false

    @SerializedName("removed")
    var removed = false
}
