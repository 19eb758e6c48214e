/*
 * Image metadata mapped by Gson, with every property nullable and defaulting to null so keys
 * absent from the JSON stay null.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

/**
 * Nullable Int properties mean callers must tell an absent width, height or size apart from zero.
 */
data class CoverImage(

    @SerializedName("cdnId")
    var cdnId: Int? = null,
    @SerializedName("comments")
    var comments: String? = null,
    @SerializedName("data")
    var data: String? = null,
    @SerializedName("documentTypeId")
    var documentTypeId: Int? = null,
    @SerializedName("documentTypeName")
    var documentTypeName: String? = null,
    @SerializedName("height")
    var height: Int? = null,
    @SerializedName("id")
    var id: Int? = null,
    @SerializedName("name")
    var name: String? = null,
    @SerializedName("size")
    var size: Int? = null,
    @SerializedName("type")
    var type: String? = null,
    @SerializedName("width")
    var width: Int? = null,

    )
