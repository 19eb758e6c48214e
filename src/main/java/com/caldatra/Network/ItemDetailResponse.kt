/*
 * Gson data class for a product's details: identifiers, text, several price figures, a partiality
 * count, sizes, photos, brand and numeric classification codes.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * Every parameter has a default, so Kotlin generates a no-arg constructor and Gson keeps these
 * defaults for keys the JSON omits.
 */
data class ItemDetailResponse(
    @SerializedName("id") var id: String = "",
    @SerializedName("code") var code: String = "",
    @SerializedName("name") var name: String = "",
    @SerializedName("description") var description: String = "",
    @SerializedName("price") var price: Double = 0.0,
    @SerializedName("savingPrice") var savingPrice: Double = 0.0,
    @SerializedName("percentagePrice") var percentagePrice: Double = 0.0,
    @SerializedName("discountPrice") var discountPrice: Double = 0.0,
    @SerializedName("creditPrice") var creditPrice: Double = 0.0,
    @SerializedName("partiality") var partiality: Int = 0,
    @SerializedName("sizes") var sizes: ArrayList<String>? = null,
    @SerializedName("photos") var photos: ArrayList<FotografiasResponse>? = null,
    @SerializedName("colorCode") var colorCode: String? = "",
    @SerializedName("brand") var brand: MarcaResponse? = null,
    @SerializedName("modelCode") var modelCode: String = "",
    @SerializedName("genderCode") var genderCode: Int = 0,
    @SerializedName("brandCode") var brandCode: Int = 0,
    @SerializedName("sublineCode") var sublineCode: Int = 0
)
