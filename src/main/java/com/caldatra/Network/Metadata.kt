/*
 * Request metadata with ip, instance and uuid strings, each defaulting to empty and mapped to
 * same-named JSON keys.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class Metadata(

        @SerializedName("ip")
        var ip: String = "",
        @SerializedName("instance")
        var instance: String = "",
        @SerializedName("uuid")
        var uuid: String = ""

)
