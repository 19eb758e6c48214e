/*
 * Gson model of a single key and value pair, both held as strings.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class QueryParamsInfo {
    @SerializedName("key") var key: String = ""
    @SerializedName("value") var value: String = ""
}
