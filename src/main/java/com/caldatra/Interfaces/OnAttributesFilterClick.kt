/*
 * Callback that reports an AttributesFilter item together with the CheckBox view it concerns.
 */
package com.caldatra.Interfaces

import android.widget.CheckBox

import com.caldatra.Network.AttributesFilter

interface OnAttributesFilterClick {
    fun onAttributesFilterClick(attributesFilter: AttributesFilter, view: CheckBox)
}
