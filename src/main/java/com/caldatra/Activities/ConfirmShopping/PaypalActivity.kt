/*
 * Shows a PayPal page inside a WebView. onCreate parses the order JSON passed in the responseOrder
 * extra, reads its paypal field into a PaypalResponse with Gson, and loads the href of that
 * response's second link. Leaving through the back button or the toolbar arrow sets
 * RESULT_CANCELED with an empty intent.
 */
package com.caldatra.Activities.ConfirmShopping

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.caldatra.Network.PaypalResponse
import com.caldatra.R
import com.caldatra.Utils.Session
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

class PaypalActivity : AppCompatActivity() {
    private var params = JSONObject()
    private val session = Session()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paypal)
        session.init(this)
        setToolbar()
        // Without the extra, toString turns null into the text "null", which JSONObject cannot
        // parse, so it throws.
        params = JSONObject(intent.getExtras()?.getString("responseOrder").toString())
        val paypal: PaypalResponse = Gson().fromJson(params.getString("paypal"), object : TypeToken<PaypalResponse>() {}.type)
        // JavaScript is enabled so the loaded page's scripts run. Overview mode zooms the page out
        // to fit its width.
        findViewById<WebView>(R.id.webView)?.getSettings()?.setJavaScriptEnabled(true)
        findViewById<WebView>(R.id.webView)?.getSettings()?.setLoadWithOverviewMode(true)
        // links needs at least two entries, because index 1 is the second link.
        findViewById<WebView>(R.id.webView)?.loadUrl(paypal.links[1].href)
    }

    private fun setToolbar() {
        val toolbar: View = findViewById(R.id.main_toolbar)
        setSupportActionBar(toolbar as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        supportActionBar?.setTitle("Paypal")
    }

    override fun onBackPressed() {
        super.onBackPressed()
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // android.R.id.home is the up arrow that setToolbar turned on.
        if (item.itemId == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED, Intent())
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
