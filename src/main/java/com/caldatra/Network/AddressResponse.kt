/*
 * Holds one address record that Gson decodes from JSON, binding each property to the key in its
 * SerializedName annotation; besides street and location fields it carries a contact name, phone,
 * alias, favorite flag and coordinates.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor; Gson builds through
 * it, and a key missing from the JSON keeps its default (0, empty string, false or 0.0).
 */
data class AddressResponse(
    @SerializedName("id") var id:Int = 0,
    @SerializedName("userId") var userId:Int = 0,
    @SerializedName("reference") var reference:String = "",
    @SerializedName("instanceId") var instanceId: Int = 0,
    @SerializedName("addressId") var addressId: Int = 0,
    @SerializedName("zip") var zip:String = "",
    @SerializedName("betweenStreets") var betweenStreets:String = "",
    @SerializedName("state") var state:String = "",
    @SerializedName("municipality") var  municipality:String = "",
    @SerializedName("location") var location:String = "",
    @SerializedName("locationCode") var locationCode:String = "",
    @SerializedName("type") var type:String = "",
    @SerializedName("street") var street:String = "",
    @SerializedName("exteriorNumber") var exteriorNumber:String = "",
    @SerializedName("interiorNumber") var interiorNumber:String = "",
    @SerializedName("name") var name:String = "",
    @SerializedName("lastName") var lastName:String = "",
    @SerializedName("phone") var phone:String = "",
    @SerializedName("alias") var alias:String = "",
    @SerializedName("favorite") var favorite:Boolean = false,
    @SerializedName("lat") var lat:Double = 0.0,
    @SerializedName("lng") var lng:Double = 0.0
)
