/*
 * Gson-mapped holder for a single gt value, zero when absent.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class PricesOptiones {
    @SerializedName("gt")
    var gt: Double = 0.0


}
