/*
 * Callback that receives an ItemsCategories item together with an integer option code.
 */
package com.caldatra.Interfaces

import com.caldatra.Clases.ItemsCategories

interface OnItemsCategoriesClick {
    fun onItemsCategoriesClick(itemsCategories: ItemsCategories, option: Int)
}
