/*
 * Device details sent as JSON, with keys taken from the property names.
 */
package com.caldatra.Network

data class DeviceRequest(
    var registrationToken: String,
    var uuid: String,
    var so: String,
    var version: String,
    var ip: String,
    var carrier: String
)
