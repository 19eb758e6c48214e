/*
 * Callback that reports a BrandsFilter item together with its related CheckBox view.
 */
package com.caldatra.Interfaces

import android.widget.CheckBox

import com.caldatra.Network.BrandsFilter

interface OnBrandsFilterClick {
    fun onBrandsFilterClick(brandsFilter: BrandsFilter, view: CheckBox)
}
