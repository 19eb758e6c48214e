/*
 * Card-delete request body that holds its parameters under the key "data".
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

data class DeleteCardRequest (

    @SerializedName("data")
    var data: DeleteCardParams? = null
)
