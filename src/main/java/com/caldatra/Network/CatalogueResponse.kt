/*
 * Holds one catalogue as Gson reads it from JSON, with each property bound to a key by
 * @SerializedName and the products nested as CatalogueProducts entries. Keys missing from the JSON
 * keep these initial values.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class CatalogueResponse {
    /**
     * Read from the JSON key "checked" and starts false.
     */
    @SerializedName("checked") var selected: Boolean = false
    @SerializedName("instanceId") var instanceId: Int = 0
    @SerializedName("_id") var id: String = ""
    @SerializedName("userId") var userId: Int = 0
    @SerializedName("productsNumber") var productsNumber: Int = 0
    @SerializedName("uuid") var uuid : String = ""
    @SerializedName("status") var status: Boolean = false
    @SerializedName("name") var name: String= ""
    @SerializedName("description") var description: String= ""
    @SerializedName("products") var products: ArrayList<CatalogueProducts> = ArrayList<CatalogueProducts>()



}
