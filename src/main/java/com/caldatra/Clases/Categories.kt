/*
 * Holds one category: its id, display name and picture URL.
 */
package com.caldatra.Clases

data class Categories(
    val idCategorie:String,
    val categorieName:String,
    val urlPicture:String
)
