/*
 * Holds a category option as a node number with value and label strings; node defaults to 0.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class CatalogCategoryItem {

    @SerializedName("node")
    var node :Int = 0

    @SerializedName("value")
    var value :String = ""

    @SerializedName("label")
    var label :String = ""

}
