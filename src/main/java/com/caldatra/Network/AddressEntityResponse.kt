/*
 * Holds one address that Gson reads from JSON; SerializedName binds each property to its key, so
 * renaming a property leaves the wire format unchanged.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

/**
 * All parameters default to empty strings, giving a no-argument constructor Gson can use, so
 * absent keys stay empty.
 */
data class AddressEntityResponse (
    @SerializedName("street")               var street: String           = "",
    @SerializedName("exteriorNumber")       var exteriorNumber: String   = "",
    @SerializedName("interiorNumber")       var interiorNumber: String   = "",
    @SerializedName("zip")                  var zip: String              = "",
    @SerializedName("state")                var state: String            = "",
    @SerializedName("description")          var description: String      = "",
    @SerializedName("municipality")         var municipality: String     = "",
    @SerializedName("location")             var location: String         = "",
    @SerializedName("suburb")               var suburb: String           = "",
    @SerializedName("name")                 var name: String             = ""
)
