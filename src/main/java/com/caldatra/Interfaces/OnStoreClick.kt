/*
 * Callback that receives a StoreResponse together with an integer option code.
 */
package com.caldatra.Interfaces

import com.caldatra.Network.StoreResponse

interface OnStoreClick {
    fun onStoreClick(stores: StoreResponse, option: Int)
}
