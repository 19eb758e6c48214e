/*
 * Gson-mapped login request with email and password, a withFacebook flag, and a Facebook id and
 * access token.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

/**
 * facebookId and accessToken default to null and password defaults to empty, so a plain email
 * login can set only the first two.
 */
data class LoginRequest(

        @SerializedName("email")
        var email: String = "",
        @SerializedName("password")
        var password: String? = "",
        @SerializedName("withFacebook")
        var withFacebook: Boolean = false,
        @SerializedName("facebookId")
        var facebookId: String? = null,
        @SerializedName("accessToken")
        var accessToken: String? = null

)
