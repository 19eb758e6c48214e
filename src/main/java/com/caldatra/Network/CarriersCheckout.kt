/*
 * Describes one carrier option at checkout as read by Gson; selected marks the chosen option and
 * deliveryDate stays null when the key is absent.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class CarriersCheckout {

    @SerializedName("calzzamovil")
    var calzzamovil :Boolean = false

    /**
     * Kept apart from totalPrice; neither value is computed from the other here.
     */
    @SerializedName("cost")
    var cost :Float = 0f

    @SerializedName("deliveryDate")
    var deliveryDate : DeliveryDateCarrier? = null

    @SerializedName("id")
    var id :Int = 0

    @SerializedName("selected")
    var selected :Boolean = false

    @SerializedName("totalPrice")
    var totalPrice :Float = 0f

    @SerializedName("name")
    var name :String = ""

    @SerializedName("urlImage")
    var urlImage :String = ""

    @SerializedName("carrier")
    var carrier :String = ""

}
