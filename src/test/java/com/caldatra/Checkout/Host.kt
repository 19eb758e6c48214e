package com.caldatra.Checkout

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.caldatra.R
import com.caldatra.TestHost
import com.caldatra.Utils.InstanceConfig
import com.google.android.material.snackbar.SnackbarContentLayout
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

private val http = OkHttpClient()

/** The stand-in server's test hooks (`/_test/...`). */
fun server(path: String, post: Boolean = false): JsonObject {
    val b = Request.Builder().url("https://api.shoestore.example/_test$path")
    if (post) b.post("{}".toRequestBody())
    http.newCall(b.build()).execute().use { return JsonParser.parseString(it.body!!.string()).asJsonObject }
}

/** Fresh server data (stock, carts, orders), the instance kept as SplashActivity keeps it, the customer signed in. */
fun freshStart() {
    TestHost.forgetSnackbars()
    server("/reset", post = true)
    InstanceConfig().apply { init(TestHost.app); create(); uuid = TestHost.app.getString(R.string.INSTANCE) }
    TestHost.signIn()
}

private fun snacksIn(v: View): List<String> = when (v) {
    is SnackbarContentLayout -> listOf(v.messageView.text.toString())
    is ViewGroup -> (0 until v.childCount).flatMap { snacksIn(v.getChildAt(it)) }
    else -> emptyList()
}

/** Waits until [a] shows a snackbar saying [message]. */
fun waitSnack(a: Activity, message: String) = TestHost.waitUntil { message in snacksIn(a.window.decorView) }
