/*
 * Callback that reports a SubCategoriesFilter item together with its related CheckBox view.
 */
package com.caldatra.Interfaces

import android.widget.CheckBox

import com.caldatra.Network.SubCategoriesFilter

interface OnSubCategoriesFilterClick {
    fun onSubCategoriesFilterClick(subCategoriesFilter: SubCategoriesFilter, view: CheckBox)
}
