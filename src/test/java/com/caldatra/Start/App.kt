package com.caldatra.Start

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.caldatra.Activities.Components.StartActivity
import com.caldatra.Activities.OnBoarding.SplashActivity
import com.caldatra.R
import com.caldatra.TestHost
import com.google.gson.JsonElement
import org.robolectric.Robolectric

/** What the start and home tests do as the launcher, as a user and as the host. */
object App {
    const val ANDROID_ID = "a1b2c3d4e5f60718"
    /** The stand-in server's test hooks (/_test/...); a body makes it a POST. */
    fun server(path: String, body: String? = null): JsonElement = TestHost.server(path, body)

    /** SplashActivity started as the launcher starts it, on a device with an ANDROID_ID. */
    fun splash(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): SplashActivity {
        Settings.Secure.putString(TestHost.app.contentResolver, Settings.Secure.ANDROID_ID, ANDROID_ID)
        return Robolectric.buildActivity(SplashActivity::class.java, intent.setClass(TestHost.app, SplashActivity::class.java)).setup().get()
    }

    /** The app from its start to StartActivity. */
    fun launch(): StartActivity = TestHost.follow(splash(), StartActivity::class.java)

    /** The fragment StartActivity shows. */
    fun shown(a: StartActivity): Fragment? = a.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)

    fun tab(a: StartActivity, id: Int) = a.findViewById<View>(id).performClick()

    /** The texts [v] shows, in order. */
    fun texts(v: View?): List<String> = when {
        v == null || v.visibility != View.VISIBLE -> listOf()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
        else -> listOf()
    }

    /** The first view under [v] showing [text]. */
    fun find(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    fun waitText(a: Activity, text: String) = TestHost.waitUntil { find(a.window.decorView, text) != null }

    fun snack(a: Activity): String? = TestHost.snackbars(a.window.decorView).firstOrNull()

    /** Row [i] of the list, laid out as on screen. */
    fun row(rv: RecyclerView, i: Int): View {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1080, rv.measuredHeight)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }
}
