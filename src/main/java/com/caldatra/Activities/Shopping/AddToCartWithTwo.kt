/*
 * Private extension that passes 2 to the activity's addToShoppingCart.
 */
package com.caldatra.Activities.Shopping

private suspend fun ItemDetailActivity.addToCartWithTwo(){
    addToShoppingCart(2)
}
