/*
 * Listener contract that hands a GridConfigs value to the implementer on a click.
 */
package com.ixtetec.Interfaces.ReDesign

import com.caldatra.Network.GridConfigs

interface OnStorieClickDesign {
    fun onStorieClickDesign(params: GridConfigs)
}
