/*
 * Builds one shared Retrofit instance whose OkHttp client rewrites each request URL and adds
 * device, locale, session, uuid and zip headers, then logs the headers. The header values live in
 * mutable fields of this singleton, which the buildService overloads fill from Session and
 * InstanceConfig or from their arguments. The interceptor reads those fields when each request
 * runs, not when a service is created, so a later buildService call changes the headers of every
 * service already built. Until a context-taking overload runs, token, uuid, zip and metadata stay
 * empty: the first three headers are left out and metadata is sent empty.
 */
package com.caldatra.Network

import android.content.Context
import android.os.Build
import com.caldatra.Utils.InstanceConfig
import com.caldatra.Utils.Session
import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    private const val URL = "https://api.shop.example/"
    private var versionCode: Int = 0
    private var tokenId = ""
    private var uuid = ""
    private var metadata = ""
    private var zipCode = ""

    /**
     * HEADERS logs request and response headers only, and the Authorization value is masked.
     */
    private val logger = HttpLoggingInterceptor()
        .setLevel(HttpLoggingInterceptor.Level.HEADERS)
        .apply { redactHeader("Authorization") }
    private var withDevice=true

    /**
     * Runs on every call and reads the shared fields at that moment. The decoding turns
     * %7B%22a%22%3A1%7D into {"a":1}, and %0A is removed rather than turned into a newline.
     */
    private val headerInterceptor = Interceptor { chain ->
        val request = chain.request()
        // Undo URL encoding of query characters before sending the request
        val newUrl = request.url.toString()
            .replace("%3D", "=")
            .replace("%22", "\"")
            .replace("%7B", "{")
            .replace("%7D", "}")
            .replace("%20", " ")
            .replace("%2C", ",")
            .replace("%3A", ":")
            .replace("%5B", "[")
            .replace("%5D", "]")
            .replace("%0A", "")
            .replace("%2F", "/")

        val builder = request.newBuilder()
        builder.addHeader("x-device-type", Build.DEVICE)
        builder.addHeader("Accept-Language", Locale.getDefault().language)
        builder.addHeader("metadata", metadata)
        // The field is overwritten with 55 on every request, so any value assigned elsewhere never
        // reaches the header.
        versionCode = 55
        builder.addHeader("versioncode", versionCode.toString())
        // These headers are added only when their field is non-empty; an empty string means the
        // value was never set.
        if (uuid.isNotEmpty()) {
            builder.addHeader("uuid", uuid)
        }
        if (tokenId.isNotEmpty()) {
            builder.addHeader("Authorization", tokenId)
        }
        if (zipCode.isNotEmpty()) {
            builder.addHeader("zip", zipCode)
        }
        // Holds whatever the last withDevice overload stored, true by default, for all later
        // requests.
        if (withDevice) {
            builder.addHeader("device", "2")
        }
        return@Interceptor chain.proceed(builder.url(newUrl).build())
    }
    /**
     * The header interceptor is added before the logger, so the logged headers include the ones
     * added above, with Authorization masked.
     */
    private val okHttp = OkHttpClient.Builder()
        .writeTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .addInterceptor(headerInterceptor)
        .connectTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(logger)
        .cache(null)

    private val builder = Retrofit.Builder()
        .baseUrl(URL)
        .addConverterFactory(GsonConverterFactory.create())
        .addConverterFactory(GsonConverterFactory.create(GsonBuilder().serializeNulls().create()))
        .client(okHttp.build())
        .addCallAdapterFactory(CoroutineCallAdapterFactory())

    private val retrofit: Retrofit = builder.build()

    fun <T> buildService(serviceType: Class<T>): T {
        return retrofit.create(serviceType)
    }

    /**
     * Takes the token and zip from Session and the metadata and uuid from InstanceConfig,
     * overwriting the shared values for every service.
     */
    fun <T> buildService(serviceType: Class<T>, context: Context): T {
        val session = Session()
        session.init(context)

        val instance = InstanceConfig()
        instance.init(context)

        metadata = instance.getMetadata()
        uuid = instance.getUUID()
        tokenId = session.getToken()
        zipCode = session.getZipCode()
        return retrofit.create(serviceType)
    }

    /**
     * Same as the context overload, but the zip comes from the argument instead of Session.
     */
    fun <T> buildService(serviceType: Class<T>, context: Context, zipCode: String): T {
        val session = Session()
        session.init(context)

        val instance = InstanceConfig()
        instance.init(context)

        metadata = instance.getMetadata()
        uuid = instance.getUUID()
        tokenId = session.getToken()
        RetrofitClient.zipCode = zipCode
        return retrofit.create(serviceType)
    }

    /**
     * Changes only the device flag, which stays in effect for all services until it is set again.
     */
    fun <T> buildService(serviceType: Class<T>, withDevice: Boolean): T {
        RetrofitClient.withDevice=withDevice
        return retrofit.create(serviceType)
    }

    /**
     * Sets only the uuid; a later context-taking overload replaces it with InstanceConfig's value.
     */
    fun <T> buildService(serviceType: Class<T>, uuid: String): T {
        RetrofitClient.uuid=uuid
        return retrofit.create(serviceType)
    }

}
