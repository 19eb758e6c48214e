/*
 * Gson-bound holder for a node number with a value and a label, each defaulting to zero or empty
 * when absent from the JSON.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class categorySectionHome {
    @SerializedName("node") var node:Int = 0
    @SerializedName("value") var value:String =""
    @SerializedName("label") var label:String =""
}
