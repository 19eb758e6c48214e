/*
 * Callback that reports a SizesFilter item together with its related CheckBox view.
 */
package com.caldatra.Interfaces

import android.widget.CheckBox

import com.caldatra.Network.SizesFilter

interface OnSizesFilterClick {
    fun onSizesFilterClick(sizesFilter: SizesFilter, view: CheckBox)
}
