/*
 * Six-string stock record with no annotations, so any mapping uses the property names as written.
 */
package com.caldatra.Network

class LocationsProductStock {
    var sku: String = ""
    var article: String = ""
    var stock: String = ""
    var size: String = ""
    var branch: String = ""
    var message: String = ""
}
