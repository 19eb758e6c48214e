/*
 * Holds one item's listing data; only addToCatalogue and bluePoints can change after construction.
 */
package com.caldatra.Clases

/**
 * Prices are kept as strings while itemDiscount is a Double; itemColor and itemGender may be null.
 */
data class ItemsCategories(
    val itemDiscount: Double,
    val isFavorite: Boolean,
    val itemUrlPicture: String,
    val itemBrand: String,
    val itemDescription: String,
    val itemSKU: String,
    val itemAmount: String,
    val itemPrice: String,
    val itemRealPrice: String,
    val itemCreditPrice:String,
    val itemNumberPayments: Int,
    val itemColor:Int?,
    val itemGender:String?,
    val shortDescription:String,
    var addToCatalogue: Boolean,
    var bluePoints:String,
    )
