/*
 * Reports a carrier choice together with the cart product, its original list position and a
 * shipping-method listener.
 */
package com.ixtetec.Interfaces

import com.caldatra.Network.CarriersCheckout
import com.caldatra.Network.ProductsCart

interface OnCarrierCheckoutClick {

    fun onCarrierCheckoutClick(
        carrier: CarriersCheckout, product: ProductsCart, positionOriginal: Int,
        listenerOriginal: CheckoutShippingMethodInterface
    )

}
