/*
 * Callback that receives the FaqTypeResponse item for a chosen type.
 */
package com.caldatra.Interfaces

import com.caldatra.Network.FaqTypeResponse

interface OnFaqTypeClick {
    fun onFaqTypeClick(item: FaqTypeResponse)
}
