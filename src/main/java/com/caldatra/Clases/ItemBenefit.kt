/*
 * Holds one benefit: a banner, a title and a description.
 */
package com.caldatra.Clases

data class ItemBenefit(
    val banner: String,
    val title: String,
    val description: String
)
