/*
 * Listener contract that hands the implementer a selected ZonesStores store.
 */
package com.ixtetec.Interfaces.ReDesign

import com.caldatra.Network.ZonesStores

interface StoreCollectSelected {
    fun storeCollectSelected(store: ZonesStores)
}
