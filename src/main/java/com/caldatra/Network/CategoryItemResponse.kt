/*
 * Describes one catalogue item as Gson reads it from JSON, with nested types for photos, detail,
 * brand, stock and points. Plain prices, flags and text lists start at 0, false or empty. Codes
 * and optional prices are nullable and stay null when their key is absent, so a missing value can
 * be told apart from zero.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class CategoryItemResponse {

    @SerializedName("attributes")
    var attributes : List<AtributesFilter> = ArrayList<AtributesFilter>()

    @SerializedName("code")
    var code : String = ""

    @SerializedName("name")
    var name : String = ""

    @SerializedName("modelCode")
    var modelCode : String = ""

    @SerializedName("price")
    var price : Double = 0.0

    @SerializedName("restricted")
    var restricted : Boolean = false

    @SerializedName("description")
    var description : String = ""

    @SerializedName("photos")
    var photos : List<ItemPhotos>? = null

    @SerializedName("detail")
    var detail : DetailResponse? = null

    /**
     * Stays null, not 0, when the JSON omits it, so readers of this and the other nullable codes
     * must handle null.
     */
    @SerializedName("brandCode")
    var brandCode: Int? = null

    @SerializedName("categoryCode")
    var categoryCode : Int? = null

    @SerializedName("brand")
    var brand : ItemBrand? = null

    @SerializedName("tags")
    var tags : List<String> = ArrayList<String>()

    @SerializedName("businesses")
    var businesses : List<ItemFilter>? = null

    @SerializedName("sizes")
    var sizes : List<String> = ArrayList<String>()

    /**
     * Nullable, unlike savingPrice, creditPrice and percentagePrice, which fall back to 0.0 when
     * absent.
     */
    @SerializedName("partialityPrice")
    var partialityPrice : Double? = null

    @SerializedName("shortDescription")
    var shortDescription : String = ""

    @SerializedName("measurements")
    var measurements : List<String> = ArrayList<String>()

    @SerializedName("showSizeSelector")
    var showSizeSelector : Boolean = false

    @SerializedName("sublineCode")
    var sublineCode : Int? = null

    @SerializedName("black")
    var black : Boolean = false

    @SerializedName("discountPrice")
    var discountPrice : Double? = null

    @SerializedName("stock")
    var stock : ProductStock? = null

    @SerializedName("styleCode")
    var styleCode: Int? = null

    @SerializedName("savingPrice")
    var savingPrice: Double = 0.0

    @SerializedName("creditPrice")
    var creditPrice: Double = 0.0

    @SerializedName("percentagePrice")
    var percentagePrice: Double = 0.0

    @SerializedName("uniqueProduct")
    var uniqueProduct: Boolean = false

    @SerializedName("genderCode")
    var genderCode: Int = 0

    /**
     * Falls back to 0 when absent, while partialityPrice stays null in that case.
     */
    @SerializedName("partiality")
    var partiality: Int = 0

    @SerializedName("type")
    var type: String? = null

    @SerializedName("buyDate")
    var buyDate: String? = null

    @SerializedName("colorCode")
    var colorCode: Int? = null

    @SerializedName("bluePoints")
    var bluePoints: BluePointsResponse? = null

    /**
     * Kept apart from code; both hold whatever the JSON sends under their own key.
     */
    @SerializedName("id")
    var id: String? = null

    @SerializedName("url")
    var url: String? = null
}
