/*
 * Listener contract that hands the implementer a size given as a string.
 */
package com.ixtetec.Interfaces.ReDesign

interface OnSizeStockChange {
    fun onSizeChange(size: String)
}
