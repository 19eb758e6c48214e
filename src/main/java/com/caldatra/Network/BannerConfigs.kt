/*
 * Holds banner settings parsed by Gson, where absent keys leave text empty and nested objects
 * null. Both url and cta parse into CallToActionResponse, while callToAction is plain text.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class BannerConfigs {
    @SerializedName("seoDescription")
    var seoDescription: String = ""

    @SerializedName("url")
    var url: CallToActionResponse? = null

    @SerializedName("cta")
    var cta: CallToActionResponse? = null

    @SerializedName("desktopImage")
    var desktopImage: ImageConfig? = null

    @SerializedName("mobileImage")
    var mobileImage: ImageConfig? = null

    @SerializedName("callToAction")
    var callToAction: String = ""
}
