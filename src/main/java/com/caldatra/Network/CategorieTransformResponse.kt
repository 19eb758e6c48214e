/*
 * Gson model holding one integer read from the "categoryId" key, or 0 if that key is absent.
 */
package com.caldatra.Network

import com.google.gson.annotations.SerializedName

class CategorieTransformResponse {

    @SerializedName("categoryId")
    var categoryId: Int = 0

}
