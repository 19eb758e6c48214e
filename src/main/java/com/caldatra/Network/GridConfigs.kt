/*
 * Gson model for a grid block's settings: two text fields that default to empty strings, plus an
 * optional nested image and an optional call-to-action object.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class GridConfigs {

    @SerializedName("seoDescription")
    var seoDescription: String = ""

    @SerializedName("callToAction")
    var callToAction: String = ""

    @SerializedName("image")
    var image: ImageConfig? = null

    @SerializedName("cta")
    var cta: CallToActionResponse? = null
}
