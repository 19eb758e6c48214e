/*
 * Gson-mapped instance configuration that holds identifiers, naming, nested InstanceConfigs, an
 * Android version code, status, timestamps and a message.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class ConfigResponse {

    @SerializedName("id")
    var  id = 0

    @SerializedName("uuid")
    var uuid: String = ""

    @SerializedName("domain")
    var domain: String = ""

    @SerializedName("name")
    var name: String = ""

    @SerializedName("description")
    var description: String = ""

    @SerializedName("alias")
    var alias = ""

    @SerializedName("configs")
    var configs: InstanceConfigs? = null

    /**
     * Read from the server as an Int; it stays 0 when the key is missing.
     */
    @SerializedName("androidVersionCode")
    var androidVersionCode: Int = 0

    @SerializedName("status")
    var status = 0

    /**
     * Both timestamps are kept as raw strings, and no date parsing happens here.
     */
    @SerializedName("createdAt")
    var createdAt = ""

    @SerializedName("updatedAt")
    var updatedAt = ""

    @SerializedName("message")
    var message: String = ""

}
