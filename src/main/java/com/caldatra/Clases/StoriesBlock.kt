/*
 * Immutable story entry of five non-null strings, compared field by field.
 */
package com.caldatra.Clases

data class StoriesBlock(
    val title : String,
    val description : String,
    val cover : String,
    val link : String,
    val callToAction : String
)
