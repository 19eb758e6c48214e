package com.caldatra.Activities.AccountOptions.Us

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.R
import com.caldatra.Utils.Session
import com.google.android.material.snackbar.Snackbar

/**
 * Shows the page named by the "url" extra and uses the optional "title" extra as the toolbar
 * title.
 */
class WebViewActivity : AppCompatActivity() {

    private var session = Session()
    private var mFirebaseAnalytics = AppFirebaseAnalytics()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_us_options)

        session.init(this)
        mFirebaseAnalytics.init(this, session.getAnalyticsId(), "Nosotros")

        val extras: Bundle? = intent.extras
        setToolbar(extras?.getString("title"))

        findViewById<WebView>(R.id.webView)?.settings?.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView)?.settings?.loadWithOverviewMode = true
        findViewById<WebView>(R.id.webView)?.settings?.domStorageEnabled = true
        findViewById<WebView>(R.id.webView)?.settings?.useWideViewPort = true
        // This client keeps link navigation inside this WebView and shows the progress bar only
        // while a page is loading.
        findViewById<WebView>(R.id.webView)?.webViewClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView, url: String) {
                findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            }

            // Returning true stops the WebView from handing the link to another app. The link is
            // loaded here instead, with the progress bar shown again until onPageFinished.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
                view.loadUrl(url)
                return true
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)

                // Anchoring to the content root lets the message appear over the WebView.
                Snackbar.make(
                    findViewById(android.R.id.content),
                    getString(R.string.unexpected_error),
                    Snackbar.LENGTH_SHORT
                ).show()

                // Finishes the activity
                val mainHandler = Handler(Looper.getMainLooper())
                mainHandler.post(object : Runnable {
                    override fun run() {
                        finish()
                    }
                })
            }
        }

        // With no extras bundle the !! throws and the screen closes. A missing "url" becomes the
        // text "null" through toString() and is still passed to loadUrl.
        try {
            findViewById<WebView>(R.id.webView).loadUrl(
                extras!!.getString("url").toString()
            )
        } catch (e: Exception) {
            finish()
        }
    }

    private fun setToolbar(title: String?) {
        val toolbar = findViewById<Toolbar>(R.id.main_toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)

        // A null title keeps the default toolbar title.
        if (title != null)
            supportActionBar?.title = title
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
