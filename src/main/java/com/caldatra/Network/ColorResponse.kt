/*
 * Has no SerializedName annotations, so Gson matches JSON keys to the field names, such as
 * marca_id.
 */
package com.caldatra.Network

class ColorResponse {
    var id = 0
    var marca_id = 0
    var color = ""
    var descripcion = ""
}
