/*
 * Describes a call to action: display text, type, link and code strings, plus short-keyed fields
 * kept as given. The bc list and the b number default to null rather than empty.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class CallToActionResponse {
    @SerializedName("text") var text: String = ""
    @SerializedName("type") var type: String = ""
    @SerializedName("csa") var csa: String = ""
    @SerializedName("link") var link: String = ""
    @SerializedName("u") var u: String = ""
    @SerializedName("bc") var bc: java.util.ArrayList<String>? = null
    @SerializedName("c") var c: String = ""
    @SerializedName("b") var b: Int? = null
    @SerializedName("code") var code: String = ""
}
