/*
 * Callback passing a ZonesFilter and its CheckBox, so the handler can read or change the box's
 * checked state.
 */
package com.ixtetec.Interfaces

import android.widget.CheckBox

import com.caldatra.Network.ZonesFilter

interface OnZonesFilterClick {

    fun onZonesFilterClick(zonesFilter: ZonesFilter, view: CheckBox)

}
