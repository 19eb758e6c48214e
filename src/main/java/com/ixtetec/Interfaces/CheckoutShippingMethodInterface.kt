/*
 * Callback that receives a cart product with an option code, a list position and a name.
 */
package com.ixtetec.Interfaces

import com.caldatra.Network.ProductsCart

interface CheckoutShippingMethodInterface {

    fun CheckoutShippingMethodInterface(item: ProductsCart, option: Int, position: Int, name: String)

}
