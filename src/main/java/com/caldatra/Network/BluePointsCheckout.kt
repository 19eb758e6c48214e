/*
 * Holds the points won, an exchange value and optional conditions for checkout, as Gson reads them
 * from JSON.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class BluePointsCheckout {
    @SerializedName("win") var win: Int = 0
    @SerializedName("exchange") var exchange: Float = 0f
    @SerializedName("conditions") var conditions: ConditionsBluePoints? = null
}
