/*
 * Callback that receives a clicked AddressResponse together with an integer option code.
 */
package com.caldatra.Interfaces

import com.caldatra.Network.AddressResponse

interface OnAddressClick {
    fun onAddressClick(address: AddressResponse, option: Int)
}
