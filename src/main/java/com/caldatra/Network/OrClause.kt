/*
 * Holds one code string, read from or written to the JSON key "code".
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class OrClause {
    @SerializedName("code")
    var code: String = ""
}
