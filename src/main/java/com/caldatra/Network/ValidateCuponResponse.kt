/*
 * Gson response that carries a coupon, which may be null, and a validated flag that starts false.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class ValidateCuponResponse {
    @SerializedName("coupon")
    var coupon: CouponResponse? = null

    @SerializedName("validated")
    var validated = false
}
