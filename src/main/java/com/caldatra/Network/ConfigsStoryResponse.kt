/*
 * Gson model of a story's configuration: its text and cover, plus an optional call-to-action that
 * may be absent.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class ConfigsStoryResponse {
    @SerializedName("title") var title: String = ""
    @SerializedName("description") var description: String = ""
    @SerializedName("cover") var cover: String = ""
    @SerializedName("cta") var cta: CallToActionResponse? = null
}
