/*
 * Holds one feature as a mutable name and value text pair.
 */
package com.ixtetec.Clases.ReDesign

data class Features(
    var featureName: String,
    var featureValue: String
)
