/*
 * Holds one best-selling product as Gson builds it from JSON, with each field filled from the key
 * named in its @SerializedName annotation. Keys absent from the payload leave a field at its
 * declared default, such as 0.0, 0 or an empty string.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class BestSellerProductResponse {
    @SerializedName("precio_rebaja") var precio_rebaja:Double = 0.0
    @SerializedName("precio")var precio:Double = 0.0
    @SerializedName("precio_credito")var precio_credito:Double = 0.0
    @SerializedName("genero")var genero: GenderItem? = null
    @SerializedName("numero_quincena")var numero_quincena: Int = 0
    @SerializedName("producto_id")var producto_id: String = ""
    @SerializedName("precio_porcentaje")var precio_porcentaje: Int = 0
    @SerializedName("precio_ahorro")var precio_ahorro: Double = 0.0
    /**
     * Parsed as a Double, so a whole-number id such as 42 is held as 42.0.
     */
    @SerializedName("id") var id: Double = 0.0
    @SerializedName("nombre") var nombre: String = ""
    @SerializedName("tallas") var tallas: String = ""
    @SerializedName("fotografia") var fotografia: String = ""
    @SerializedName("marca") var marca: String = ""
    @SerializedName("shortDescription") var shortDescription: String = ""
}
