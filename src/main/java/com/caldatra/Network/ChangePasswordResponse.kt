package com.caldatra.Network

import com.google.gson.annotations.SerializedName

/*
*  Password change response class
*  Server returns whether the change was made and an email flag
* */
data class ChangePasswordResponse (
    @SerializedName("changed")
    var changed: Boolean,
    @SerializedName("email")
    var email: Boolean
)
