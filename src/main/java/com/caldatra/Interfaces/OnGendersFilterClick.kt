/*
 * Callback that reports a GendersFilter item together with its related CheckBox view.
 */
package com.caldatra.Interfaces

import android.widget.CheckBox

import com.caldatra.Network.GendersFilter

interface OnGendersFilterClick {
    fun onGendersFilterClick(item: GendersFilter, view: CheckBox)
}
