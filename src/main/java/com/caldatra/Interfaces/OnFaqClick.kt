/*
 * Callback that receives a FaqResponse item together with a RelativeLayout view.
 */
package com.caldatra.Interfaces

import android.widget.RelativeLayout

import com.caldatra.Network.FaqResponse

interface OnFaqClick {
    fun onFaqClick(item: FaqResponse, view: RelativeLayout)
}
