/*
 * Callback that receives a CatalogueResponse together with an integer option code.
 */
package com.caldatra.Interfaces

import com.caldatra.Network.CatalogueResponse

interface OnCatalogueClick {
    fun onCatalogueClick(catalogue: CatalogueResponse, option: Int)
}
