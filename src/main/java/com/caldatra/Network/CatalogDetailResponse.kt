/*
 * Models a catalog detail payload: identifiers, name and description, optional configs and the
 * product list. _id is nullable, while uuid defaults to an empty string.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class CatalogDetailResponse {

    @SerializedName("_id")
    var _id : String? = null

    @SerializedName("configs")
    var configs : CatalogueDetailConfigs? = null

    @SerializedName("uuid")
    var uuid : String = ""

    @SerializedName("name")
    var name : String = ""

    @SerializedName("description")
    var description : String = ""

    @SerializedName("products")
    var products : MutableList<CategoryItemResponse> = mutableListOf()


}
