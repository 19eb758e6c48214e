/*
 * Callback that reports a PricesFilter item together with its related CheckBox view.
 */
package com.caldatra.Interfaces

import android.widget.CheckBox

import com.caldatra.Network.PricesFilter

interface OnPricesFilterClick {
    fun onPricesFilterClick(pricesFilter: PricesFilter, view: CheckBox)
}
