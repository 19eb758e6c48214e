package com.caldatra.Shop

import android.app.Activity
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

    fun <T : Activity> open(type: Class<T>, vararg extras: Pair<String, Any?>): T = TestHost.start(type) {
        for ((k, v) in extras) when (v) {
            is String -> putExtra(k, v)
            is Int -> putExtra(k, v)
            is Boolean -> putExtra(k, v)
        }
    }

    fun snack(a: Activity): String = TestHost.snackbars(a.window.decorView).firstOrNull() ?: ""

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

    /** Calls one of the stand-in server's /_test hooks (stubs/server/README.md). */
    fun hook(method: String, path: String, body: String? = null): JsonObject =
        TestHost.server(path, body ?: if (method == "GET") null else "{}").asJsonObject
}
