/*
 * Callback that reports a BranchesFilter item together with its related CheckBox view.
 */
package com.caldatra.Interfaces

import android.widget.CheckBox

import com.caldatra.Network.BranchesFilter

interface OnBranchesFilterClick {
    fun onBranchesFilterClick(branchesFilter: BranchesFilter, view: CheckBox)
}
