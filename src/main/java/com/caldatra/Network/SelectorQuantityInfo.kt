/*
 * Gson model that holds one integer value for a quantity selector.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class SelectorQuantityInfo {
    @SerializedName("value") var value: Int = 0
}
