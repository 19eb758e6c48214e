/*
 * Wraps the "supportType" array, left as an empty list when absent.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class SupportType{

    @SerializedName("supportType")
    var supportType: MutableList<SupportTypeBody> = ArrayList()
}
