/*
 * Callback delivering a SpinnerMultiValue item together with an integer option to the implementer.
 */
package com.ixtetec.Interfaces

import com.caldatra.Network.SpinnerMultiValue

interface OnSpinnerMultivaluesClick {

    fun onSpinnerMultivaluesClick(item: SpinnerMultiValue, option: Int)

}
