/*
 * Holds a shopping cart that Gson reads from JSON, with each property bound to the key named in
 * its annotation.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

class ShoppingCartResponse {
    @SerializedName("user")
    var user: Double = 0.0
    @SerializedName("uuid")
    var uuid: String = ""
    @SerializedName("products")
    var products: ArrayList<ProductsCart> = ArrayList()
    @SerializedName("createdAt")
    var createdAt: String = ""
    @SerializedName("updatedAt")
    var updatedAt: String = ""
    @SerializedName("status")
    var status: String = ""
    @SerializedName("id")
    var id: String = ""
    /**
     * The product count and the subtotal are kept as text, so callers must parse them before doing
     * any arithmetic.
     */
    @SerializedName("totalProducts")
    var totalProducts: String = ""
    @SerializedName("subtotal")
    var subtotal: String = ""
}
