package com.caldatra

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.caldatra.Activities.Components.StartActivity
import com.caldatra.Activities.OnBoarding.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the program as the launcher does (README, "How to start the program"): SplashActivity
 * with the launcher's intent, followed to StartActivity's home tab; prints what the screen shows.
 * Not a test of the suite (its name does not end in Test): mvn test -Dtest=StartProgram
 */
@RunWith(RobolectricTestRunner::class)
class StartProgram {
    @Test
    fun start() {
        Settings.Secure.putString(TestHost.app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(TestHost.app, SplashActivity::class.java)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        val start = TestHost.follow(splash, StartActivity::class.java)
        // the home's blocks and, after them, its sections (the last one is "Para él")
        TestHost.waitUntil(30000) { texts(start.window.decorView).contains("Para él") }
        println("==== ${start.javaClass.simpleName}: what the screen shows ====")
        texts(start.window.decorView).forEach { println(it) }
    }

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> listOf()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
        else -> listOf()
    }
}
