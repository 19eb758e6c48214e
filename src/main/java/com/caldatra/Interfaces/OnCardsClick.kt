/*
 * Callback that receives a CardResponse item together with an integer option code.
 */
package com.caldatra.Interfaces

import com.caldatra.Network.CardResponse

interface OnCardsClick {
    fun onCardsClick(item: CardResponse, option: Int)
}
