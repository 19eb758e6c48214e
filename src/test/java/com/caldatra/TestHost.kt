package com.caldatra

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.Spinner
import com.caldatra.Network.AdminServices
import com.caldatra.Network.DealerRetrofitClient
import com.caldatra.Network.LoginRequest
import com.caldatra.Network.RetrofitClient
import com.caldatra.Utils.Session
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.snackbar.SnackbarContentLayout
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.ixtetec.Activities.ConfirmShopping.ConfirmAddressMap
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import java.time.Duration

/**
 * What the tests do as the app's host: let the main looper run while the stand-in server answers,
 * follow the intents the app starts, and sign the seeded customer in.
 */
object TestHost {
    const val EMAIL = "cliente@shoestore.example"
    const val PASSWORD = "Zapato123"

    val app: Context get() = RuntimeEnvironment.getApplication()

    /** Runs the main looper (its delayed tasks too) until [done] holds; server calls finish meanwhile. */
    fun waitUntil(timeoutMs: Long = 60000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for the app")
            Thread.sleep(20)
        }
    }

    /** Runs the main looper until none of the app's server calls is in flight and nothing is due, as before a user's next tap. */
    fun settle() = waitUntil { callsInFlight() == 0 && shadowOf(Looper.getMainLooper()).isIdle }

    private fun callsInFlight() = listOf(RetrofitClient::class.java, DealerRetrofitClient::class.java).sumOf {
        val retrofit = it.getDeclaredField("retrofit").apply { isAccessible = true }.get(null) as Retrofit
        (retrofit.callFactory() as OkHttpClient).dispatcher.run { runningCallsCount() + queuedCallsCount() }
    }

    /** Chooses [position] in [spinner] and runs the main looper until the screen's listener has had it. */
    fun choose(spinner: Spinner, position: Int) {
        val screen = spinner.onItemSelectedListener!!
        var had = false
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, at: Int, id: Long) {
                screen.onItemSelected(parent, view, at, id)
                if (at == position) had = true
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = screen.onNothingSelected(parent)
        }
        spinner.setSelection(position)
        waitUntil { had }
        spinner.onItemSelectedListener = screen
    }

    /** Chooses the entry that shows [item], as [choose] by position does. */
    fun choose(spinner: Spinner, item: String) = choose(spinner, (0 until spinner.adapter.count).first { spinner.adapter.getItem(it) == item })

    private val http = OkHttpClient()

    /** The stand-in server's test hooks (`/_test/...`, stubs/server/README.md); a body makes it a POST. */
    fun server(path: String, body: String? = null): JsonElement {
        val b = Request.Builder().url("https://api.shoestore.example$path")
        if (body != null) b.post(body.toRequestBody())
        http.newCall(b.build()).execute().use { return JsonParser.parseString(it.body!!.string()) }
    }

    /** The messages of the snackbars shown in [v], outermost first. */
    fun snackbars(v: View): List<String> = when (v) {
        is SnackbarContentLayout -> listOf(v.messageView.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { snackbars(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** [type] started by an intent, as another screen or the system starts it (created, resumed). */
    fun <T : Activity> start(type: Class<T>, extras: Intent.() -> Unit = {}): T =
        Robolectric.buildActivity(type, Intent(app, type).apply(extras)).setup().get()

    /** The device's location is allowed and its GPS last fixed it at [latitude], [longitude]. */
    fun deviceAt(latitude: Double, longitude: Double) {
        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val here = Location(LocationManager.GPS_PROVIDER).also { it.latitude = latitude; it.longitude = longitude; it.time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here)
    }

    /**
     * Material's SnackbarManager is a process-wide singleton: a snackbar an earlier test left "current" (its looper
     * since reset) would hold back every later one. Each test class's setup forgets it.
     */
    fun forgetSnackbars() = Class.forName("com.google.android.material.snackbar.SnackbarManager")
        .getDeclaredField("snackbarManager").apply { isAccessible = true }.set(null, null)

    /** The next activity the app started from [from], launched as Android would (created, resumed). */
    fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        var next: Intent? = null
        waitUntil { next = shadowOf(from).nextStartedActivity; next != null }
        check(next!!.component!!.className == type.name) { "started ${next!!.component!!.className}, not ${type.name}" }
        return Robolectric.buildActivity(type, next).setup().get()
    }

    /**
     * ConfirmAddressMap, opened from [from]: "my location" (the device is at [deviceLatitude]), a tap
     * at [pin], "Confirmar"; the point goes back to [from] as Android hands a result back.
     */
    fun pinOnMap(from: Activity, deviceLatitude: Double, pin: LatLng) {
        val map = follow(from, ConfirmAddressMap::class.java)
        var googleMap: GoogleMap? = null
        (map.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { googleMap = it }
        waitUntil { googleMap != null }
        map.findViewById<View>(R.id.btnGetCurrentLocation).performClick()
        waitUntil { googleMap!!.cameraPosition.target.latitude == deviceLatitude }
        googleMap!!.performMapClick(pin)
        map.findViewById<Button>(R.id.btnConfirm).performClick()
        waitUntil { map.isFinishing }
        shadowOf(from).receiveResult(map.intent, shadowOf(map).resultCode, shadowOf(map).resultIntent)
    }

    /** Signs the seeded customer in through the server and keeps the session as LoginActivity does. */
    fun signIn(email: String = EMAIL, password: String = PASSWORD) {
        val response = runBlocking {
            RetrofitClient.buildService(AdminServices::class.java, app).login(LoginRequest(email, password)).await()
        }
        Session().apply {
            init(app)
            create()
            setIsActive(true)
            setId(response.id?.toIntOrNull())
            setCode(response.ixtetecUserId)
            setName(response.name)
            setFirstLastName(response.firstLastName)
            setSecondLastName(response.secondLastName)
            setEmail(response.email)
            setCellphone(response.cellphone)
            setGenderId(response.genderId?.toIntOrNull() ?: 0)
            setBirthday(response.birthday)
            setToken(response.token)
        }
    }
}
