/*
 * Holds a call to action and three image strings, each empty by default.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class FixesResponse {
    /**
     * Stays null when the reply has no "cta" object.
     */
    @SerializedName("cta")
    var cta: CallToActionResponse? = null
    @SerializedName("desktopImage")
    var desktopImage: String = ""
    @SerializedName("mobileImage")
    var mobileImage: String = ""
    @SerializedName("image")
    var image: String = ""
}
