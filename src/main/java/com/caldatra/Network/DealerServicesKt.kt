/*
 * Holds the prefix that the service endpoint paths are built from.
 */
package com.caldatra.Network

const val serviceDealer = "https://tracking-api.store.example/api"
