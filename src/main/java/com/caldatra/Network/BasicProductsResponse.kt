/*
 * Models one product summary as returned by getBasicProductsHome. It has no constructor
 * parameters, so Gson can build it through the no-arg constructor, and keys missing from the JSON
 * keep the defaults shown.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class BasicProductsResponse {
    @SerializedName("marca")
    var marca: MarcaResponse? = null

    @SerializedName("genero")
    var genero: GenderItem? = null

    @SerializedName("color")
    var color: ColorResponse? = null

    @SerializedName("fotografias")
    var fotografias: ArrayList<FotografiasResponse>? = null

    /**
     * Declared as Double, so an integer id such as 1234 reads as 1234.0.
     */
    @SerializedName("id")
    var id: Double = 0.0

    @SerializedName("nombre")
    var nombre: String = ""

    @SerializedName("precio_credito")
    var precio_credito: Double = 0.0

    @SerializedName("precio")
    var precio: Double = 0.0

    /**
     * Gson rejects a fractional value here, such as 12.5, and that error fails the whole parse.
     */
    @SerializedName("precio_porcentaje")
    var precio_porcentaje: Int = 0

    @SerializedName("precio_rebaja")
    var precio_rebaja: Double = 0.0

    @SerializedName("precio_ahorro")
    var precio_ahorro: Double = 0.0


    @SerializedName("numero_quincena")
    var numero_quincena: Int = 0

    /**
     * Gson writes the backing field by reflection, so this setter runs only when Kotlin code
     * assigns the property.
     */
    @SerializedName("tallas")
    var tallas: String = ""
        set(tallas) {
            field = tallas
        }


    @SerializedName("modelo")
    var modelo: String = ""


    @SerializedName("marca_id")
    var marca_id: Int = 0


    @SerializedName("genero_id")
    var genero_id: Int = 0


    @SerializedName("sublinea_id")
    var sublinea_id: Int = 0


    @SerializedName("producto_id")
    var producto_id: String = ""
}
