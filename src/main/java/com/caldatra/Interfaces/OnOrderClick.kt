/*
 * Two order callbacks, onOrderClick and onTrackingClick, and each receives a UserOrderResponse.
 */
package com.caldatra.Interfaces

import com.caldatra.Network.UserOrderResponse

interface OnOrderClick {
    fun onOrderClick(order: UserOrderResponse)
    fun onTrackingClick(order: UserOrderResponse)
}
