/*
 * Callback that receives the MenuBrands item behind a brand button press.
 */
package com.caldatra.Interfaces

import com.caldatra.Network.MenuBrands

interface OnBrandButtonClick {
    fun onBrandButtonClick(item: MenuBrands)
}
