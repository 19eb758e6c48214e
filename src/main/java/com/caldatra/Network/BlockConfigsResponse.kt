/*
 * Describes one configurable content block: lists of fixes, banners, grid entries, items and
 * stories, plus text, a call to action and layout numbers. Gson fills each field from its
 * annotated key. Missing lists stay empty, except stories, which stays null.
 */
package com.caldatra.Network

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

class BlockConfigsResponse {
    @SerializedName("fixes") var fixes: List<FixesResponse> = ArrayList()
    @SerializedName("banners") var banners: List<FixesResponse> = ArrayList()
    @SerializedName("items") var items: List<ConfigsItemsResponse> = ArrayList()
    @SerializedName("grid") var grid: List<FixesResponse> = ArrayList()
    /**
     * Kept as a raw JsonElement, so any JSON shape is accepted and the caller must inspect it.
     */
    @SerializedName("banner") var banner: JsonElement? = null
    @SerializedName("queryString") var queryString: String = ""
    @SerializedName("title") var title: String = ""
    @SerializedName("stories") var stories: List<ConfigsStoryResponse>? = null
    @SerializedName("message") var message: String = ""
    @SerializedName("description") var description: String = ""
    @SerializedName("cta") var cta: CallToActionResponse? = null
    @SerializedName("columns") var columns: Int = 0
    @SerializedName("callToAction") var callToAction: String? = null
    @SerializedName("eventDate") var eventDate: String? = ""
    @SerializedName("padding") var padding: Int = 0
}
