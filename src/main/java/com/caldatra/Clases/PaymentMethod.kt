/*
 * Describes one payment method; only checked, folioVale, ammountVale and INE can be reassigned
 * after construction.
 */
package com.caldatra.Clases

data class PaymentMethod(
    val id: Int,
    val name: String,
    val description: String,
    val methodPictureUrl: String,
    val status: Int,
    var checked:Boolean,
    var folioVale:String,
    var ammountVale:String,
    var INE:String
)
