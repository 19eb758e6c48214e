package com.caldatra.Checkout

import android.app.Activity
import com.caldatra.R
import com.caldatra.TestHost
import com.caldatra.Utils.InstanceConfig
import com.google.gson.JsonObject

/** The stand-in server's test hooks (`/_test/...`). */
fun server(path: String, post: Boolean = false): JsonObject = TestHost.server("/_test$path", if (post) "{}" else null).asJsonObject

/** Fresh server data (stock, carts, orders), the instance kept as SplashActivity keeps it, the customer signed in. */
fun freshStart() {
    TestHost.forgetSnackbars()
    server("/reset", post = true)
    InstanceConfig().apply { init(TestHost.app); create(); uuid = TestHost.app.getString(R.string.INSTANCE) }
    TestHost.signIn()
}

/** Waits until [a] shows a snackbar saying [message]. */
fun waitSnack(a: Activity, message: String) = TestHost.waitUntil { message in TestHost.snackbars(a.window.decorView) }
