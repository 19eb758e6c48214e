/*
 * Listener contract that hands a GridConfigs value to the implementer when a grid item is clicked.
 */
package com.ixtetec.Interfaces.ReDesign

import com.caldatra.Network.GridConfigs

interface OnGridItemClick {
    fun onGridItemClick(params: GridConfigs)
}
