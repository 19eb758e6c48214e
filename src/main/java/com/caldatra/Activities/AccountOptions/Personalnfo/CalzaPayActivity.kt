/*
 * Shows a points screen. On creation it sets up the toolbar, initializes the session and
 * analytics, then launches a main-thread coroutine that fetches points info from the admin
 * service. The response's QR and barcode image paths are appended to the API base URL and loaded
 * with Glide. They are loaded again after a two-second delay, which also reveals the codes and
 * balance text and hides the progress bar. If the request fails, the spinner is hidden and a
 * snackbar shows a generic error.
 */
package com.caldatra.Activities.AccountOptions.Personalnfo

import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Network.AdminServices
import com.caldatra.Network.RetrofitClient
import com.caldatra.R
import com.caldatra.Utils.Session
import com.caldatra.Utils.Utilities
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class CalzaPayActivity : AppCompatActivity() {
    private var mFirebaseAnalytics = AppFirebaseAnalytics()
    private val session = Session()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calza_pay)

        this.setToolbar()

        // The session is initialized here, before its analytics id is read for the analytics init
        // below.
        this.session.init(this)
        mFirebaseAnalytics.init(
            this,
            this.session.getAnalyticsId(),
            "Account_calzaPay"
        )

        val extras = intent.extras
        JSONObject(extras?.getString("calzaPay").toString())
        // Dispatchers.Main keeps the view lookups and updates inside getBluePointsInfo on the UI
        // thread; GlobalScope means the coroutine is not cancelled with the activity.
        GlobalScope.launch(Dispatchers.Main) {
            getBluePointsInfo()
        }
    }

    private fun setToolbar() {
        setSupportActionBar(findViewById(R.id.main_toolbar))

        if(supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_back)
            supportActionBar!!.title = "Monedero Azul ®"
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's home arrow closes the screen rather than navigating to a parent activity.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Shows the spinner, suspends until the points request completes, then fills the QR, barcode
     * and balance views; a null response or any thrown exception ends with the spinner hidden.
     */
    private suspend fun getBluePointsInfo() {
        try {
            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
            progressBar?.visibility = View.VISIBLE
            val progressBar2 = findViewById<ProgressBar>(R.id.progressBar)
            progressBar2?.bringToFront()
            // The service call yields a deferred result; await on the next line suspends the
            // coroutine without blocking the main thread.
            val response = RetrofitClient.buildService(AdminServices::class.java, applicationContext).getBluepointsInfo()

            val response2 = response.await()
            val url = getString(R.string.apiUrl)
            val requestOptions = RequestOptions()
            requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL)
            // When the response is null, only the spinner is hidden, so the codes and balance text
            // are never revealed.
            if (response2 != null) {
                findViewById<View>(R.id.imgCalzapay)?.visibility = View.VISIBLE
                Glide.with(applicationContext)
                    .load(url+response2.qrImage)
                    .apply(requestOptions)
                    .into(findViewById<ImageView>(R.id.imgQrCode))
                Glide.with(applicationContext)
                    .load(url+response2.barcodeImage)
                    .apply(requestOptions)
                    .into(findViewById<ImageView>(R.id.imgBarCode))

                // Reload the codes after a short delay, then show them and hide the progress bar
                val handler = Handler()
                // The runnable captures the response and request options; the QR, barcode and
                // balance views become visible only when it runs.
                handler.postDelayed({
                    Glide.with(applicationContext).load(url+ response2.qrImage)
                        .apply(requestOptions).into(
                            findViewById(
                                R.id.imgQrCode
                            )
                        )
                    Glide.with(applicationContext).load(url+ response2.barcodeImage)
                        .apply(requestOptions).into(
                            findViewById(R.id.imgBarCode)
                        )

                    findViewById<View>(R.id.imgQrCode)?.visibility = View.VISIBLE
                    findViewById<View>(R.id.tvPercentInfo)?.visibility = View.VISIBLE
                    findViewById<View>(R.id.imgBarCode)?.visibility = View.VISIBLE

                    findViewById<View>(R.id.progressBar)?.visibility = View.GONE
                }, 2000)

                // The balance's string form is split on the decimal point. For example, 120.0
                // gives ["120","0"] and 120.5 gives ["120","5"].
                val pointsBalance = response2.balance.toString().split(".")

                // Whole balances show only the integer part; others go through the number formatter
                try {
                    // For 120.0 this prints "Tienes 120 puntos", while 120.5 goes through
                    // numberFormat(120.5f). A balance string without a dot has no index 1, so it
                    // throws into the catch, which prints the raw balance.
                    if(pointsBalance[1] == "0"){
                        findViewById<TextView>(R.id.tvPercentInfo)?.text =
                            "Tienes ${pointsBalance[0]} puntos"
                    }else{
                        findViewById<TextView>(R.id.tvPercentInfo)?.text =
                            "Tienes ${Utilities().numberFormat(response2.balance.toString().toFloat())} puntos"
                    }
                }catch (e: Exception){
                    findViewById<TextView>(R.id.tvPercentInfo)?.text =
                        "Tienes ${response2.balance} puntos"
                    e.printStackTrace()
                }
            } else {
                findViewById<View>(R.id.progressBar)?.visibility = View.GONE
            }
        }catch (e: Exception){
            findViewById<View>(R.id.progressBar)?.visibility = View.GONE
            val tmpSnackBar: Snackbar = Snackbar.make(
                findViewById(android.R.id.content),
                getString(R.string.unexpected_error),
                Snackbar.LENGTH_SHORT
            )
            tmpSnackBar.show()
            e.printStackTrace()
        }
    }
}
