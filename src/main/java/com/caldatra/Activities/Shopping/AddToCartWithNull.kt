/*
 * Private extension that passes null to the activity's addToShoppingCart.
 */
package com.caldatra.Activities.Shopping

private suspend fun ItemDetailActivity.addToCartWithNull(){
    addToShoppingCart(null)
}
