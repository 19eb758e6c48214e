/*
 * Immutable order summary; dates and deadline stay plain strings, unparsed.
 */
package com.caldatra.Clases

data class Orders(
    val idOrder:Int,
    val orderDate:String,
    val orderUrlPicture:String,
    val statusDescription:String,
    val itemDescription:String,
    val itemDeadLine:String
)
