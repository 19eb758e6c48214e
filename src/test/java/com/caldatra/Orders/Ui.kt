package com.caldatra.Orders

import android.app.Activity
import android.app.Dialog
import android.location.Address
import android.location.Geocoder
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caldatra.R
import com.caldatra.TestHost
import com.caldatra.Utils.InstanceConfig
import com.google.gson.JsonObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog

/** What the order, address and checkout tests do as a user and as the host: read snackbars and rows, hand results back, ask the server. */
object Ui {
    /** The stand-in server's test hooks (`/_test/...`). */
    fun server(path: String, post: Boolean = false): JsonObject = TestHost.server(path, if (post) "{}" else null).asJsonObject

    /** Fresh server data, the instance kept as SplashActivity keeps it, the seeded customer signed in. */
    fun reset() {
        TestHost.forgetSnackbars()
        server("/_test/reset", post = true)
        InstanceConfig().apply { init(TestHost.app); if (!isExists()) create(); setUUID(TestHost.app.getString(R.string.INSTANCE)) }
        TestHost.signIn()
    }

    /** Leaves the server's seed data as it was for the test classes that come after. */
    fun restore() { server("/_test/reset", post = true) }

    fun user(): JsonObject = server("/_test/users/${TestHost.EMAIL}")

    /** The message of the snackbar now shown on [a] or on the dialog on top of it. */
    fun snack(a: Activity): String? = TestHost.snackbars(a.window.decorView).firstOrNull()
        ?: ShadowDialog.getLatestDialog()?.window?.decorView?.let { TestHost.snackbars(it).firstOrNull() }

    /** Waits for the snackbar [text] on [a]. */
    fun waitSnack(a: Activity, text: String) = TestHost.waitUntil { snack(a) == text }

    /** Types [digits] key by key, as the keyboard does (the card number fields listen to keys). */
    fun typeKeys(field: EditText, digits: String) = digits.forEach {
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) field.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_0 + (it - '0')))
    }

    /** The dialog the app shows last. */
    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /** Row [i] of the list, laid out as on screen. */
    fun row(rv: RecyclerView, i: Int): View {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1080, rv.measuredHeight)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    fun texts(v: View): String = when (v) {
        is TextView -> v.text.toString()
        is ViewGroup -> (0 until v.childCount).joinToString(" ") { texts(v.getChildAt(it)) }
        else -> ""
    }

    /** Hands [child]'s result back to [parent], as Android does when the child finishes. */
    fun back(child: Activity, parent: Activity) {
        TestHost.waitUntil { child.isFinishing }
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    }
}

/** The device's geocoder, finding no match for the addresses the app asks about. */
@Implements(Geocoder::class)
class NoMatchGeocoder {
    @Implementation
    fun getFromLocationName(locationName: String, maxResults: Int): List<Address> = emptyList()
}
