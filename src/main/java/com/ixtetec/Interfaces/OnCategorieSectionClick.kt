/*
 * Single-method callback that hands a home category section item to its handler.
 */
package com.ixtetec.Interfaces

import com.caldatra.Network.categoriesSectionHome

interface OnCategorieSectionClick {

    fun onCategorieSectionClick(item: categoriesSectionHome)

}
