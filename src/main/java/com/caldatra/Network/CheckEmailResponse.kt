/*
 * Gson-mapped reply saying whether a checked email exists; a missing key leaves it false.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class CheckEmailResponse {
    @SerializedName("exist")
    var exist = false

}
