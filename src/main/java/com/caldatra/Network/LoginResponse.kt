/*
 * Gson-mapped login result holding the user's profile, contact, identifier, token and wallet
 * fields, plus nested bluePoints and calzaPay objects. Every field but two is nullable and starts
 * as null, so readers must null-check whatever the response leaves out. Only emailVerified and
 * validationCellphone have non-null defaults.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class LoginResponse {
    @SerializedName("birthday")
    var birthday: String? = null
    @SerializedName("bluePoints")
    var bluePoints: BluePointsAuth? = null
    @SerializedName("calzaPay")
    var calzaPay: CalzaPayInfo? = null
    @SerializedName("ixtetecUserId")
    var ixtetecUserId: String? = null
    @SerializedName("cellphone")
    var cellphone: String? = null
    @SerializedName("code")
    var code: String? = null
    @SerializedName("email")
    var email: String? = null
    /**
     * Non-null Int defaulting to 0, unlike the nullable fields around it.
     */
    @SerializedName("emailVerified")
    var emailVerified: Int = 0
    @SerializedName("facebookId")
    var facebookId: String? = null
    @SerializedName("favoriteAddressId")
    var favoriteAddressId: String? = null
    @SerializedName("firstLastName")
    var firstLastName: String? = null
    @SerializedName("genderId")
    var genderId: String? = null
    @SerializedName("id")
    var id: String? = null
    @SerializedName("lastOrderId")
    var lastOrderId: String? = null
    @SerializedName("message")
    var message: String? = null
    @SerializedName("name")
    var name: String? = null
    /**
     * Nullable Boolean, so a missing value stays distinct from false.
     */
    @SerializedName("newsletter")
    var newsletter: Boolean? = null
    @SerializedName("phone")
    var phone: String? = null
    @SerializedName("profilePhotoId")
    var profilePhotoId: String? = null
    @SerializedName("reference")
    var reference: String? = null
    @SerializedName("secondLastName")
    var secondLastName: String? = null
    @SerializedName("shoeSizeId")
    var shoeSizeId: String? = null
    @SerializedName("token")
    var token: String? = null
    @SerializedName("username")
    var username: String? = null
    /**
     * Non-null Boolean defaulting to false.
     */
    @SerializedName("validationCellphone")
    var validationCellphone: Boolean = false
    @SerializedName("walletId")
    var walletId: String? = null
}
