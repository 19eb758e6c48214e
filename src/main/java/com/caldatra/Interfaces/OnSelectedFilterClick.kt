/*
 * Callback that receives the SelectedFilter entry that was clicked.
 */
package com.caldatra.Interfaces

import com.caldatra.Clases.SelectedFilter

interface OnSelectedFilterClick {
    fun onSelectedFilterClick(selectedFilter: SelectedFilter)
}
