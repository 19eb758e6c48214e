/*
 * Describes one store's stock of an item together with the store's contact, address, coordinates
 * and distance, as an immutable value.
 */
package com.caldatra.Clases

/**
 * Stock is held as text, while coordinates and distance are numeric; no field is nullable.
 */
data class StoreItemStock(
    val stock: String,
    val storeId: String,
    val storeName: String,
    val storePhone: String,
    val storeStreet: String,
    val storeExteriorNumber: String,
    val storeInteriorNumber: String,
    val storeLocation: String,
    val storeZipCode: String,
    val storeCity: String,
    val storeState: String,
    val storeLat: Double,
    val storeLong: Double,
    val storeType: String,
    val storeBrand: String,
    val storeDistance: Float
)
