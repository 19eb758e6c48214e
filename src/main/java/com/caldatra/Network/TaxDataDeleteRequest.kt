/*
 * Wraps an address delete payload under "data" to delete tax data.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class TaxDataDeleteRequest (

    @SerializedName("data")
    var data: AddressDeleteRequest? = null
){

}
