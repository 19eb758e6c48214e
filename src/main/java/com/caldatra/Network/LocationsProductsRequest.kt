/*
 * Request body pairing a delivery zip with product entries; products stays null unless a list is
 * passed in.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class LocationsProductsRequest(

        @SerializedName("deliveryZip")
        var deliveryZip: String = "",
        @SerializedName("products")
        var products: ArrayList<ProductLocationRequest>? = null

)
