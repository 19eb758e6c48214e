/*
 * Plain holder for banner config that Gson fills from JSON; any key absent from the payload keeps
 * its empty-string default.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class ConfigsBannerResponse {

    @SerializedName("main")
    var main = ""

    @SerializedName("responsive")
    var responsive = ""

    @SerializedName("mainFinishDate")
    var mainFinishDate = ""

    @SerializedName("responsiveFinishDate")
    var responsiveFinishDate = ""

}
