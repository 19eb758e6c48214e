/*
 * Callback that receives a ProductsCart item together with an integer option code.
 */
package com.caldatra.Interfaces

import com.caldatra.Network.ProductsCart

interface OnItemShoppingCartClick {
    fun onItemShoppingCartClick(itemShoppingCart: ProductsCart, option: Int)
}
