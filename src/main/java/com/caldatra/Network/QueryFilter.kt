/*
 * Carries a set of filter parameters that Gson writes as a JSON object using the short keys in the
 * annotations.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

/**
 * All parameters default to null except o and bp, which start as false, and the list fields are
 * mutable so callers can append to them after construction.
 */
data class QueryFilter (
    @SerializedName("u") var u: String? = null,
    @SerializedName("pg") var pg: Int? = null,
    @SerializedName("l") var l: Int? = null,
    @SerializedName("c") var c: String? = null,
    @SerializedName("br") var br: MutableList<String>? = null,
    @SerializedName("sc") var sc: MutableList<String>? = null,
    @SerializedName("b") var b: MutableList<String>? = null,
    @SerializedName("a") var a: MutableList<String>? = null,
    @SerializedName("s") var s: MutableList<String>? = null,
    @SerializedName("p") var p: MutableList<String>? = null,
    @SerializedName("g") var g: MutableList<Int>? = null,
    @SerializedName("o") var o: Boolean? = false,
    @SerializedName("ob") var ob: String? = null,
    @SerializedName("bp") var bp: Boolean? = false,
    @SerializedName("z") var z: MutableList<String>? = null,
    @SerializedName("scr") var scr: String? = null)
