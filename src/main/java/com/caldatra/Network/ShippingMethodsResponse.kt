/*
 * Holds one shipping method option with a Float cost; only minimiumAmount is nullable, so callers
 * must handle null when the JSON sends it.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class ShippingMethodsResponse(
@SerializedName("id") var id:Int = 0,
@SerializedName("name") var name:String = "",
@SerializedName("description") var description:String = "",
@SerializedName("cost") var cost:Float = 0f,
@SerializedName("minimiumAmount") var minimiumAmount:Float? = 0f)
