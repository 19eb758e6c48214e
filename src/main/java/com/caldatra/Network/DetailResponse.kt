/*
 * Gson-mapped item detail: identifiers and text fields, plus lists of nested tag and feature
 * objects.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class DetailResponse {

    @SerializedName("id")
    var id: String = ""

    @SerializedName("code")
    var code: String = ""

    @SerializedName("title")
    var title: String = ""

    @SerializedName("description")
    var description: String = ""

    @SerializedName("tags")
    var tags: List<TagsResponse> = ArrayList()

    @SerializedName("features")
    var features: List<FeaturesResponse> = ArrayList()
}
