/*
 * Order request pairing CFDI details with the billing TaxData under "bill".
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class TaxDataOrderRequest (

    @SerializedName("CFDI")
    var CFDI: CFDI? = null,

    @SerializedName("bill")
    var bill: TaxData? = null
){

}
