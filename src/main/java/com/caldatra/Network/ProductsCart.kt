/*
 * Gson-mapped cart line for one product: identity and catalog codes, price figures, the chosen
 * selection and shipping, stock, photos and location entries. Every property is mutable and has a
 * default, and Gson fills them through the class's no-argument constructor, so keys missing from
 * the JSON keep those defaults. Nested objects start null while the lists start empty, and callers
 * read and write the fields directly.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class ProductsCart {

    @SerializedName("selectorQuantity")
    var selectorQuantity: ArrayList<SelectorQuantityInfo> = ArrayList()

    /**
     * Defaults to true, as do restricted and changeQuantity, so an absent key reads as true rather
     * than false.
     */
    @SerializedName("recharge")
    var recharge: Boolean = true

    @SerializedName("restricted")
    var restricted: Boolean = true

    @SerializedName("changeQuantity")
    var changeQuantity: Boolean = true

    @SerializedName("measurements")
    var measurements: List<String> = ArrayList()

    @SerializedName("code")
    var code: String = ""

    @SerializedName("name")
    var name: String = ""

    @SerializedName("description")
    var description: String = ""

    @SerializedName("brandCode")
    var brandCode = 0.toDouble()

    @SerializedName("modelCode")
    var modelCode: String = ""

    @SerializedName("categoryCode")
    var categoryCode = 0.toDouble()

    @SerializedName("sublineCode")
    var sublineCode = 0.toDouble()

    @SerializedName("colorCode")
    var colorCode = 0.toDouble()

    @SerializedName("originalBrandCode")
    var originalBrandCode = 0.toDouble()

    @SerializedName("genderCode")
    var genderCode: Int = 0

    @SerializedName("styleCode")
    var styleCode: Int = 0

    @SerializedName("price")
    var price: Float = 0.0f

    @SerializedName("discountPrice")
    var discountPrice: Float = 0.0f

    @SerializedName("creditPrice")
    var creditPrice: Float = 0.0f

    @SerializedName("percentagePrice")
    var percentagePrice: Float = 0.0f

    @SerializedName("savingPrice")
    var savingPrice: Float = 0.0f

    @SerializedName("partiality")
    var partiality: Int = 0

    @SerializedName("partialityPrice")
    var partialityPrice: Float = 0.0f

    @SerializedName("shippingMethodSelected")
    var shippingMethodSelected: Int = 0

    /**
     * Nested objects default to null and stay null when the key is absent, so check them before
     * use.
     */
    @SerializedName("selection")
    var selection: SelectionInfo? = null

    @SerializedName("stock")
    var stock: InfoStock? = null

    @SerializedName("brand")
    var brand: ItemBrand? = null

    @SerializedName("shippingMethods")
    var shippingMethods: ArrayList<ShippingMethods> = ArrayList()

    @SerializedName("shippingMethod")
    var shippingMethod: ShippingMethodSelected? = null

    /**
     * Nullable despite the empty default, because a JSON null replaces the list.
     */
    @SerializedName("sizes")
    var sizes: ArrayList<String>? = ArrayList()

    @SerializedName("buyDate")
    var buyDate: String = ""

    @SerializedName("photos")
    var photos: List<ItemPhotos> = ArrayList()

    @SerializedName("location")
    var location: ArrayList<LocationInfo>? = ArrayList()

    @SerializedName("id")
    var id: String = ""

    @SerializedName("subtotal")
    var subtotal: Float = 0f

    @SerializedName("url")
    var url: String = ""
}
