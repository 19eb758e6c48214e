/*
 * Holds one brand entry: a description and an image URL.
 */
package com.caldatra.Clases

data class BrandBlock (
    val descripcion:String,
    val url_imagen:String
)
