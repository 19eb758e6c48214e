/*
 * Holds one order line as fixed values, with quantity, discount and total price kept as strings.
 */
package com.caldatra.Clases

data class ItemsOrder(
    val itemId:Int,
    val itemCode: String,
    val itemName: String,
    val itemBrand: String,
    val itemSize: String,
    val itemColor:String,
    val itemQuantity: String,
    val itemDiscount: String,
    val itemTotalPrice: String,
    val itemUrlPicture: String

    )
