/*
 * Builds a query with a limit, a where clause, included names and an order for Gson serialisation.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class QueryFilterHome{
    @SerializedName("limit") var limit: Int = 0
    @SerializedName("where") var where: WhereClause?= null
    @SerializedName("include") var include : ArrayList<String> = arrayListOf()
    @SerializedName("order") var order :String = ""
}
