/*
 * Mutable review record; data class equality compares all five of its fields.
 */
package com.ixtetec.Clases.ReDesign

data class Reviews(
    var customerName: String,
    var reviewRating: Float,
    var reviewTittle: String, var reviewDescription: String,
    var time: String
)
