/*
 * Describes one zone within a branch: identifiers, a contact email, a name, municipality and state
 * codes, and the stores it holds. Every field defaults to an empty string or an empty list, so
 * absent keys leave those defaults in place.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class BranchZones {
    @SerializedName("key") var key: String = ""
    @SerializedName("serie") var serie: String = ""
    @SerializedName("code") var code: String = ""
    @SerializedName("id") var id: String = ""
    @SerializedName("email") var email: String = ""
    @SerializedName("name") var name: String = ""
    @SerializedName("municipalityCode") var municipalityCode: String = ""
    @SerializedName("stateCode") var stateCode: String = ""
    @SerializedName("stores") var stores: ArrayList<ZonesStores> = ArrayList()
}
