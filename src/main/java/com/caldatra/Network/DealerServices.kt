/*
 * Retrofit endpoints that post device info and ratings. Each path is a full URL, so Retrofit uses
 * it in place of the client's base URL, and each call returns a Deferred to await.
 */
package com.caldatra.Network

import kotlinx.coroutines.Deferred
import retrofit2.http.Body
import retrofit2.http.POST

interface DealerServices{

    @POST("${serviceDealer}/users/device")
    fun saveDeviceInfo(@Body request: DeviceRequestData): Deferred<DeviceInfoResponse>

    @POST("${serviceDealer}/ratings/calzzamovil/create")
    fun setRating(@Body request: RatingRequest): Deferred<DeviceInfoResponse>

}
