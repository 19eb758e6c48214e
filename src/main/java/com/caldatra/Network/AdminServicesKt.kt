/*
 * Defines the absolute base address that every AdminServices endpoint path begins with.
 */
package com.caldatra.Network

const val service = "https://api.shoestore.example/api"
