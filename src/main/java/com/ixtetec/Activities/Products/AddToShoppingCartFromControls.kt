/*
 * Extension that forwards to ProductDetailActivity.addToShoppingCart, always passing null as its
 * argument.
 */
package com.ixtetec.Activities.Products

internal suspend fun ProductDetailActivity.addToShoppingCartFromControls() {
    addToShoppingCart(null)
}
