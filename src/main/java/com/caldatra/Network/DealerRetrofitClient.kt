/*
 * Builds Retrofit services that all share one OkHttp client. Its interceptor adds device,
 * language, uuid, metadata and version headers to every request, and adds token, zip and
 * device-flag headers when they are set. The buildService overloads only write header values into
 * this singleton's private fields and then create a service proxy. The interceptor reads those
 * fields each time a request runs, so values from the most recent call apply to requests from
 * every service already created. Call a context or token overload before requests that need
 * authorization, because the fields start empty.
 */
package com.caldatra.Network

import android.os.Build
import com.caldatra.Utils.InstanceConfig
import com.caldatra.Utils.Session
import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import android.content.Context
import java.util.Locale
import java.util.concurrent.TimeUnit

object DealerRetrofitClient {

    private const val URL = "https://tracking-api.store.example"
    /**
     * The interceptor reads these fields at request time, and every service this object creates
     * shares them.
     */
    private var tokenId = ""
    private var uuid = ""
    private var metadata = ""
    private var zipCode = ""
    private var withDevice = true

    private val logger = HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.HEADERS)
        .apply { redactHeader("Authorization") }

    /**
     * Rewrites the URL so JSON in query strings reaches the server unescaped; for example
     * %7B%22id%22%3A1%7D becomes {"id":1}, while encoded newlines are dropped rather than
     * restored.
     */
    private  val headerInterceptor: Interceptor = Interceptor{
            chain ->
        val src = chain.request() ;

        // Undo the percent-encoding of JSON query parameters
        val url = src.url.toString()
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
        val b = src.newBuilder()

            .addHeader("x-device-type", Build.DEVICE )
            .addHeader("Accept-Language",  Locale.getDefault().language)
            .addHeader("uuid", uuid)
            .addHeader("metadata", metadata)
            .addHeader("versioncode",  55.toString())


        // Authorization and zip are sent only when non-empty, and the token is sent exactly as
        // stored, with no scheme prefix added.
        if(tokenId.isNotEmpty()){
            b.addHeader("Authorization", tokenId)
        }

        if(zipCode.isNotEmpty()){
            b.addHeader("zip", zipCode)
        }

        // withDevice keeps the value from the last call to the Boolean overload, and it is true
        // until that overload is called.
        if(withDevice){
            b.addHeader("device", "2")
        }
        val r = b.url(url).build()
        chain.proceed(r);
    }

    /**
     * The header interceptor is added before the logger, so the logged headers include the ones it
     * adds, and the null cache makes every call reach the network.
     */
    private val okHttp =  OkHttpClient.Builder()
        .writeTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(headerInterceptor)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(logger)
        .cache(null)

    /**
     * serializeNulls sends null fields as JSON null, so a wrapper without data sends {"data":null}
     * rather than {}.
     */
    private val builder  = Retrofit.Builder()
        .baseUrl(URL)
        .addConverterFactory(GsonConverterFactory.create(GsonBuilder().serializeNulls().create()))
        .client(okHttp.build())
        .addCallAdapterFactory(CoroutineCallAdapterFactory())


    private val retrofit = builder.build()

    /**
     * Sets the device flag for the whole client, so it also changes later requests from services
     * that were already built.
     */
    fun <T> buildService(serviceType: Class<T>, withDevice: Boolean): T {
        this.withDevice = withDevice
        return retrofit.create(serviceType)
    }

    /**
     * Reuses whatever header values earlier calls stored.
     */
    fun <T> buildService(serviceType: Class<T>): T {
        return retrofit.create(serviceType)
    }

    /**
     * Loads metadata, uuid, token and zip code from session and instance storage, overwriting the
     * previous values for all services.
     */
    fun <T> buildService(serviceType: Class<T>, context: Context): T {
        val s = Session()
        s.init(context)

        val i = InstanceConfig()
        i.init(context)

        this.metadata = i.getMetadata()
        this.uuid = i.getUUID()
        this.tokenId  = s.getToken()
        this.zipCode = s.getZipCode().toString()

        return retrofit.create(serviceType)
    }

    /**
     * Works like the context overload, except the zip header comes from the argument.
     */
    fun <T> buildService(serviceType: Class<T>, context: Context, zipCode: String): T {
        val s = Session()
        s.init(context)

        val i = InstanceConfig()
        i.init(context)

        this.metadata = i.getMetadata()
        this.uuid = i.getUUID()
        this.tokenId  = s.getToken()
        this.zipCode = zipCode

        return retrofit.create(serviceType)
    }

    /**
     * Replaces only the token; uuid, metadata, zip and the device flag keep their earlier values.
     */
    fun <T> buildService(serviceType: Class<T>, userToken: String): T {
        this.tokenId  = userToken
        return retrofit.create(serviceType)
    }
}
