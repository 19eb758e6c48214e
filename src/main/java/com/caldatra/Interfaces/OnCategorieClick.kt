/*
 * Category callbacks in which click, expand and advance each take a MenuResponse and collapsed
 * takes none.
 */
package com.caldatra.Interfaces

import com.caldatra.Network.MenuResponse

interface OnCategorieClick {

    fun onCategorieClick(categories: MenuResponse)
    fun expand( selected: MenuResponse)
    fun collapsed()

    fun advance(category: MenuResponse)

}
