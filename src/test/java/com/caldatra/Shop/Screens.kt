package com.caldatra.Shop

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caldatra.Network.Metadata
import com.caldatra.R
import com.caldatra.TestHost
import com.caldatra.Utils.InstanceConfig
import com.caldatra.Utils.Session
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Robolectric

/** What the shop and account tests do as the app: the state SplashActivity leaves, screens, snackbars, test hooks. */
object Screens {
    /** The instance settings and empty session SplashActivity leaves before StartActivity opens. */
    fun started() {
        hook("POST", "/_test/reset")
        TestHost.forgetSnackbars()
        val app = TestHost.app
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        Session().apply { init(app); create(); setIsActive(false); setGenderId(0); setToken("") }
        InstanceConfig().apply {
            init(app)
            create()
            uuid = app.getString(R.string.INSTANCE)
            metadata = Gson().toJson(Metadata("10.0.2.15", uuid, "robolectric-device"))
        }
    }

    fun <T : Activity> open(type: Class<T>, vararg extras: Pair<String, Any?>): T {
        val intent = Intent(TestHost.app, type)
        for ((k, v) in extras) when (v) {
            is String -> intent.putExtra(k, v)
            is Int -> intent.putExtra(k, v)
            is Boolean -> intent.putExtra(k, v)
        }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    fun snack(a: Activity): String =
        a.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString() ?: ""

    /** Waits for the snackbar to show [expected] (or to satisfy [ok]); on time-out says what it shows. */
    fun snackShows(a: Activity, expected: String, ok: (String) -> Boolean = { it == expected }) {
        try {
            TestHost.waitUntil { ok(snack(a)) }
        } catch (e: AssertionError) {
            throw AssertionError("the snackbar shows \"${snack(a)}\", not \"$expected\"")
        }
    }

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()
    fun Activity.count(id: Int): Int = findViewById<RecyclerView>(id)?.adapter?.itemCount ?: -1
    fun Activity.shown(id: Int): Boolean = findViewById<View>(id)?.visibility == View.VISIBLE

    /** The row views of a list, laid out. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        list.layout(0, 0, 1080, list.measuredHeight)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun hook(method: String, path: String, body: String? = null): JsonObject =
        Gson().fromJson(hookText(method, path, body), JsonObject::class.java)

    /** Calls one of the stand-in server's /_test hooks (stubs/server/README.md). */
    fun hookText(method: String, path: String, body: String? = null): String {
        val req = Request.Builder().url("https://api.shoestore.example$path")
            .method(method, body?.toRequestBody() ?: if (method == "GET") null else "{}".toRequestBody()).build()
        OkHttpClient().newCall(req).execute().use { return it.body!!.string() }
    }
}
