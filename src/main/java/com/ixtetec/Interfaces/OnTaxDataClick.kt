/*
 * Callback delivering a TaxData entry and an integer option to whichever class implements it.
 */
package com.ixtetec.Interfaces

import com.caldatra.Network.TaxData

interface OnTaxDataClick {

    fun onTaxDataClick(taxData: TaxData, option: Int)

}
