/*
 * Models an order tracking response as Gson maps it: status and cost numbers, optional call center
 * and store objects, and lists of steps, products and events.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class ShippingMethodOrderTracking() {
    /**
     * callCenter and store start null, so readers must handle responses lacking those objects.
     */
    @SerializedName("callCenter")
    var callCenter: CallCenter? = null

    @SerializedName("calzzamovilStatus")
    var calzzamovilStatus = 0

    @SerializedName("currentStatus")
    var currentStatus = 0

    @SerializedName("shippingCost")
    var shippingCost = 0

    @SerializedName("shippingMethodId")
    var shippingMethodId = 0

    @SerializedName("store")
    var store: ShippingMethodStore? = null

    @SerializedName("shippingMethodName")
    var shippingMethodName: String = ""

    @SerializedName("statusArray")
    var statusArray: List<OrderStatusSteps> = ArrayList()

    @SerializedName("products")
    var products: List<ShippingMethodOrderProducts> = ArrayList()

    @SerializedName("tracking")
    var tracking: List<ShippingMethodTrackingDetail> = ArrayList()

    @SerializedName("dealer")
    var dealer: String = ""
}
