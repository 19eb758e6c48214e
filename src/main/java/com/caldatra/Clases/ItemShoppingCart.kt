/*
 * Holds one shopping cart line: product identity, size, pricing, credit terms, stock and discount.
 * Only itemQuantity and itemSubtotal are var, so they are the only fields that can change after
 * creation.
 */
package com.caldatra.Clases

import com.caldatra.Network.WithStock

data class ItemShoppingCart(
    val itemSKU:String,
    val itemBrand:String,
    val itemPictureUrl:String,
    val itemDescription:String,
    var itemQuantity:Int,
    val itemSize:String,
    val itemUnitPrice:Float,
    val itemRealUnitPrice:Float,
    val itemCreditDescription:String,
    var itemSubtotal:Float,
    val itemCreditPrice:Float,
    val itemNumberPayments:Int,
    val withStock: WithStock,
    val article:String,
    val porcentajeDescuento: Double,
    val available: Int
)
