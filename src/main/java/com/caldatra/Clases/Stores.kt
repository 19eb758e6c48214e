/*
 * Immutable value of one store's identity, contact, address, coordinates and type, compared field
 * by field.
 */
package com.caldatra.Clases

/**
 * Only pictureUrl may be null; latitude and longitude are kept as strings.
 */
data class Stores(
    val storeId : String,
    val storeName : String,
    val pictureUrl : String?,
    val storePhone : String,
    val storeStreet : String,
    val storeExteriorNumber : String,
    val storeInteriorNumber : String,
    val storeLocation : String,
    val storeZipCode : String,
    val storeCity : String,
    val storeState : String,
    val storeLat : String,
    val storeLong : String,
    val storeType : String,

)
