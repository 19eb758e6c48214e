/*
 * Collects every configuration option a dashboard block may carry, from banners and countdown
 * alignment to spacing and grid layout, in one flat Gson-mapped class. The class has a no-argument
 * constructor, so keys missing from the JSON keep the defaults declared here, and one shape serves
 * all block types.
 */
package com.caldatra.Network

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

class DashboardConfigsResponse {

    /**
     * This and the two banner fields after it stay raw JSON trees, so any JSON shape is accepted
     * and the reader must interpret it.
     */
    @SerializedName("banner")
    var banner: JsonElement? = null
    @SerializedName("bannerDesktop")
    var bannerDesktop: JsonElement? = null
    @SerializedName("bannerMobile")
    var bannerMobile: JsonElement? = null
    @SerializedName("borderRadius")
    var borderRadius: Int = 0
    @SerializedName("columns")
    var columns: Int = 0
    @SerializedName("cta")
    var cta: CallToActionResponse? = null
    /**
     * finishBanner and the two secondary banners are single optional BannerConfigs, unlike the
     * lists further down.
     */
    @SerializedName("finishBanner")
    var finishBanner: BannerConfigs? = null
    @SerializedName("fullWidth")
    var fullWidth: Boolean = false
    @SerializedName("gridBannerMobile")
    var gridBannerMobile: Boolean = false
    @SerializedName("gridMobile")
    var gridMobile: Boolean = false
    @SerializedName("heightBanner")
    var heightBanner: Int = 0
    @SerializedName("heightBannerMobile")
    var heightBannerMobile: Int = 0
    @SerializedName("paddingBottom")
    var paddingBottom: Int = 0
    @SerializedName("paddingTop")
    var paddingTop: Int = 0
    @SerializedName("secondaryBottomBanner")
    var secondaryBottomBanner: BannerConfigs? = null
    @SerializedName("secondaryTopBanner")
    var secondaryTopBanner: BannerConfigs? = null
    @SerializedName("separationItems")
    var separationItems: Int = 0
    @SerializedName("totalSize")
    var totalSize: Double = 0.0
    @SerializedName("withInformation")
    var withInformation: Boolean = false
    @SerializedName("countdownVerticalAlign")
    var countdownVerticalAlign: String = ""
    @SerializedName("countdownHorizontalAlign")
    var countdownHorizontalAlign: String = ""
    @SerializedName("backgroundColor")
    var backgroundColor: String = ""
    @SerializedName("title")
    var title: String = ""
    @SerializedName("message")
    var message: String = ""
    /**
     * grid and items share the GridConfigs element type; banners and list below likewise share
     * BannerConfigs.
     */
    @SerializedName("grid")
    var grid: List<GridConfigs> = arrayListOf()
    @SerializedName("items")
    var items: List<GridConfigs> = arrayListOf()
    @SerializedName("banners")
    var banners: List<BannerConfigs> = arrayListOf()
    /**
     * Kept as a raw string; no date parsing happens in this class.
     */
    @SerializedName("eventDate")
    var eventDate: String = ""
    @SerializedName("queryString")
    var queryString: String = ""
    @SerializedName("list")
    var list: List<BannerConfigs> = arrayListOf()
    @SerializedName("bannerAlign")
    var bannerAlign: String = ""
}
