/*
 * Carries account-creation data that Gson writes to JSON under the annotated keys; every field is
 * non-null with an empty or false default, so fields left unset are still sent as empty strings or
 * false.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class NewAccountRequest(
    @SerializedName("name") var name: String="",
    @SerializedName("firstLastName") var firstLastName: String="",
    @SerializedName("secondLastName") var secondLastName: String="",
    @SerializedName("email") var email: String="",
    @SerializedName("facebookId") var facebookId: String="",
    @SerializedName("password") var password: String="",
    @SerializedName("cellphone") var cellphone: String="",
    @SerializedName("code") var code: String="",
    @SerializedName("newsletter") var newsletter: Boolean = false
)
