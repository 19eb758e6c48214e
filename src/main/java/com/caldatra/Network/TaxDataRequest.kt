/*
 * Gson request body for a person's tax and address details; each property maps to the JSON key in
 * its annotation, and every field has a default, so an instance can be created empty and filled by
 * assignment.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

/**
 * Text fields that are never set are sent as empty strings rather than left out; isLegalEntity is
 * sent as a JSON number, and addressId stays 0 until assigned.
 */
data class TaxDataRequest(
    @SerializedName("zip")                var zip               : String  = "",
    @SerializedName("name")               var name               : String  = "",
    @SerializedName("firstLastName")      var firstLastName      : String  = "",
    @SerializedName("secondLastName")     var secondLastName     : String  = "",
    @SerializedName("phone")               var phone             : String  = "",
    @SerializedName("stateCode")          var stateCode          : String  = "",
    @SerializedName("municipalityCode")   var municipalityCode   : String  = "",
    @SerializedName("locationCode")   var locationCode   : String  = "",
    @SerializedName("street")             var street             : String  = "",
    @SerializedName("exteriorNumber")     var exteriorNumber     : String  = "",
    @SerializedName("interiorNumber")     var interiorNumber     : String  = "",
    @SerializedName("businessName")      var businessName      : String  = "",
    @SerializedName("rfc")                var rfc                : String  = "",
    @SerializedName("email")               var email             : String  = "",
    @SerializedName("isLegalEntity")                var isLegalEntity               : Int  = 0,
    @SerializedName("voterID")            var voterID           : String  = "",
    @SerializedName("addressId")          var addressId         : Int  = 0

)
