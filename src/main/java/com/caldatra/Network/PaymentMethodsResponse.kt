/*
 * Models one payment method with its state flags, blocked message and nested cards, as mapped by
 * Gson.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * Every parameter has a default, so Kotlin generates a no-argument constructor and Gson keeps
 * these defaults for absent keys. The generated equals and hashCode cover all fields, including
 * the mutable flags and the card list.
 */
data class PaymentMethodsResponse(
        @SerializedName("id")
        var id: Int = 0,
        @SerializedName("name")
        var name: String = "",
        @SerializedName("description")
        var description: String = "",
        @SerializedName("status")
        var status: Int = 0,
        @SerializedName("checked")
        var checked: Boolean = false,
        @SerializedName("selected")
        var selected: Boolean = false,
        @SerializedName("blocked")
        var blocked: Boolean = false,
        @SerializedName("blockedMessage")
        var blockedMessage: String = "",
        @SerializedName("folioVale")
        var folioVale: String = "",
        @SerializedName("ammountVale")
        var ammountVale: String = "",
        @SerializedName("INE")
        var INE: String = "",
        @SerializedName("cards")
        var cards: ArrayList<CardResponse> = ArrayList()
        )
