package com.caldatra.Network

import com.google.gson.annotations.SerializedName

/*
*  Check Email Params class
*  This class is used for constructing params calling the server.
*  Contains field email
* */
data class CheckEmailParams(
    @SerializedName("email")
    var email: String = ""
)
