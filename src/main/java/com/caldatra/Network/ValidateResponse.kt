/*
 * Gson model of a validation result; when the validated key is absent, the value reads as false.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class ValidateResponse {
    @SerializedName("validated") var validated: Boolean = false
}
