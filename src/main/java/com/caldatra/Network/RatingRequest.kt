/*
 * Holds a numeric rating, free-text feedback and the id of the order they belong to.
 */
package com.caldatra.Network

data class RatingRequest(
    var rating: Int,
    var feedback: String,
    var orderId: Int
)
