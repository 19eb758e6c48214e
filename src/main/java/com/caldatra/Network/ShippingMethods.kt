/*
 * Gson model of one shipping option: a selected flag and lists of carriers and stores, either of
 * which may be null.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class ShippingMethods {
    @SerializedName("id") var id: Int = 0
    @SerializedName("selected") var selected: Boolean = false
    @SerializedName("carriers") var carriers: ArrayList<CarriersCheckout>? = null
    @SerializedName("stores") var stores: ArrayList<StockResponse>? = null
}
