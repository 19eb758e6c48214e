package com.caldatra.Network

import com.google.gson.annotations.SerializedName

/*
*  Password change request class
*  Indicates to server the password change using a token
* */
data class ChangePasswordRequest(
    @SerializedName("token")
    var token: String = "",
    @SerializedName("password")
    var password: String = ""
)
