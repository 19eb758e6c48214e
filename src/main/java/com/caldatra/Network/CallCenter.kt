/*
 * Holds only a cellphone string, read from the cellphone key.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class CallCenter {
    @SerializedName("cellphone") var cellphone: String = ""
}
