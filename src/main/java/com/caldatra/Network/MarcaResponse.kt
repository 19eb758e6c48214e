/*
 * Brand record with an Int code and four strings, unannotated, so names map as written.
 */
package com.caldatra.Network

class MarcaResponse {
    var code: Int = 0
    var id: String = ""
    var name: String = ""
    var visible: String = ""
    var image: String = ""
}
