/*
 * Callback that passes only a list position and an integer option code.
 */
package com.caldatra.Interfaces

interface OnGeneralItemClick {
    fun onGeneralItemClick(position: Int, option: Int)
}
