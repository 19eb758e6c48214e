/*
 * Wraps a single optional elemMatch clause under the key of the same name.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class Businessesclause {
    @SerializedName("elemMatch") var elemMatch: ElemMatchclause? = null
}
