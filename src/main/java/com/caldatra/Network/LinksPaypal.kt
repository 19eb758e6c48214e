/*
 * Holds one link as three strings, href, rel and method, each defaulting to empty.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class LinksPaypal {
    @SerializedName("href")
    var href: String = ""
    @SerializedName("rel")
    var rel: String = ""
    @SerializedName("method")
    var method: String = ""
}
