/*
 * No SerializedName here, so Gson matches JSON keys to these field names.
 */
package com.caldatra.Network

class FotografiasResponse{
    var description: String = ""
    var isVertical: Boolean= false
    var angle: Int = 0
}
