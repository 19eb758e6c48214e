/*
 * Wraps a list of OrClause serialized under the key "or", empty by default.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class AuxAndClause {
    @SerializedName("or")
    var or: ArrayList<OrClause> = ArrayList()
}
