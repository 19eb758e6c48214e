/*
 * Holds one brand option as a value and label pair read by Gson.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class CatalogBrandItem {

    @SerializedName("value")
    var value :String = ""

    @SerializedName("label")
    var label :String = ""

}
