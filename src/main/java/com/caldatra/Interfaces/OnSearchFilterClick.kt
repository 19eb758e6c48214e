/*
 * Callback that receives a CategoryItemResponse item together with an integer option code.
 */
package com.caldatra.Interfaces

import com.caldatra.Network.CategoryItemResponse

interface OnSearchFilterClick {
    fun onSearchFilterClick(item: CategoryItemResponse, option: Int)
}
