/*
 * Gson query filter that combines and/or clause lists, a businesses clause and a brandCode.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class WhereClause {
    /**
     * Both lists start empty, so Gson writes [] instead of null.
     */
    @SerializedName("and")
    var and = ArrayList<AuxAndClause>()

    @SerializedName("or")
    var or = ArrayList<OrClause>()

    @SerializedName("businesses")
    var businesses: Businessesclause? = null

    @SerializedName("brandCode")
    var brandCode = 0
}
