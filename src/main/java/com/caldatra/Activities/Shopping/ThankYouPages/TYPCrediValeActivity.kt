/*
 * Shows the confirmation screen after a Credivale payment. onCreate parses the order JSON passed
 * in the intent and starts a coroutine on the activity's MainScope. That coroutine fetches the
 * order entity through the AdminServices Retrofit client and fills the folio, product count,
 * shipping label and address views. The progress bar is shown before the request and hidden once
 * it ends, whether it succeeds or throws. The scope is cancelled in onDestroy, so a pending
 * request stops when the screen is destroyed.
 */
package com.caldatra.Activities.Shopping.ThankYouPages

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Network.AdminServices
import com.caldatra.Network.RetrofitClient
import com.caldatra.Utils.Session
import com.caldatra.Utils.Utilities
import com.caldatra.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

class TYPCrediValeActivity : AppCompatActivity() {
    private val session = Session()
    private var params = JSONObject()
    private val mFirebaseAnalytics = AppFirebaseAnalytics()
    /**
     * Owned by this activity and cancelled in onDestroy, so the order request never outlives the
     * screen.
     */
    private val uiScope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_thankyoupage_credivale)
        setToolbar()
        session.init(this)
        mFirebaseAnalytics.init(this, session.getAnalyticsId(), "Thankyoupage_payment_credivale")

        // The caller must pass extras holding "responseOrder" as a JSON object string; without
        // extras the !! throws here, and JSONObject throws if the string is not valid JSON.
        val extras = intent.extras!!
        params = JSONObject(extras.getString("responseOrder").toString())

        // getOrderEntity suspends on the network call without blocking the main thread; getString
        // throws if the JSON has no "order" field.
        uiScope.launch(Dispatchers.Main) {
            val tx = params.getString("order")
            getOrderEntity(tx)
        }

        val btnFinish = findViewById<Button>(R.id.btnFinish)
        btnFinish.setOnClickListener { finish() }

        val tvSupport = findViewById<TextView>(R.id.tvSupport)
        // TextUtils.concat keeps each piece's spans, so the gray and accent styling survive in one
        // CharSequence.
        val customerSupport = TextUtils.concat(
            Utilities().generateSpannableGray(
                this,
                "¿Tienes alguna pregunta?\nLlámanos las 24 horas, los 365 días del año.\nTambién puedes visitar nuestra sección de "
            ),
            Utilities().generateSpannableAccent(this, "preguntas frecuentes"),
            Utilities().generateSpannableGray(this, " y "),
            Utilities().generateSpannableAccent(this, "soporte")
        )
        tvSupport.text = customerSupport
    }

    /**
     * Set [Toolbar] configuration
     */
    private fun setToolbar() {
        val toolbar: Toolbar = findViewById(R.id.main_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        supportActionBar?.title = "Pago con Credivale"
    }

    override fun onDestroy() {
        // Cancelling before super stops an in-flight await, so the coroutine does not go on to
        // touch views of a destroyed activity.
        uiScope.cancel()
        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        setResult(RESULT_CANCELED, Intent())
        finish()
    }

    /**
     * Executed when an item of the Toolbar an be clicked
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            setResult(RESULT_CANCELED, Intent())
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private suspend fun getOrderEntity(txId: String) {
        try {
            findViewById<ProgressBar>(R.id.progressbar)?.visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressbar)?.bringToFront()
            val request = RetrofitClient.buildService(AdminServices::class.java, this).getEntityOrder(txId)
            // Suspends until the response arrives; a network or parsing failure throws into the
            // outer catch, which still hides the progress bar.
            val entity = request.await()

            // When the entity is null or not successful, the views keep their layout defaults and
            // only the progress bar is hidden.
            if(entity != null && entity.success) {
                val msg = TextUtils.concat(
                    Utilities().generateSpannableBlack(this, "Folio del pedido: "),
                    Utilities().generateSpannableGray(this, entity.folio)
                )
                findViewById<TextView>(R.id.tvOrderFolio).text = msg

                findViewById<TextView>(R.id.tvFolioVale).text = "CrediVale ® utilizado: " + entity.crediValeFolio

                // quantity is a string: empty hides the line, "2" gives "2 productos procesados",
                // and "1" or "0" gives the singular text. A non-numeric value makes toInt throw
                // into the outer catch, which skips the shipping and address steps.
                if(entity.quantity.isEmpty())
                    findViewById<TextView>(R.id.tvProductTotal).visibility = View.GONE
                else if(entity.quantity.toInt() > 1)
                    findViewById<TextView>(R.id.tvProductTotal).text = entity.quantity + " productos procesados"
                else
                    findViewById<TextView>(R.id.tvProductTotal).text = entity.quantity + " producto procesado"

                // A shipping method equal to 3 selects the store pickup label; null or any other
                // value selects the delivery address label.
                if(entity.shippingMethod != null && entity.shippingMethod!!.equals(3))
                    findViewById<TextView>(R.id.tvShippingMethod)?.text = "Recoger en tienda:"
                else
                    findViewById<TextView>(R.id.tvShippingMethod)?.text = "Dirección de entrega:"

                // The inner try confines failures here, such as a null address making !! throw, so
                // tvAddress is left unset while the rest of the screen still loads.
                try {
                    val address = entity.address
                    var interiorNumber = ""
                    if(address!!.interiorNumber.isNotEmpty()) {
                        interiorNumber = " (${address.interiorNumber})"
                    }

                    var label = ""
                    if(address.name.isNotEmpty()) {
                        label = address.name + "\n"
                    }

                    // Example: name "Casa", street "Juárez", exterior "10", interior "B" gives
                    // "Casa\nJuárez #10 (B)", then the location and suburb line, the municipality
                    // and state line, and "C.P. " with the zip.
                    val stAddress = TextUtils.concat(
                        label + address.street + " #" + address.exteriorNumber + interiorNumber,
                        "\n",
                        address.location + " " +address.suburb,
                        "\n",
                        address.municipality + ", " + address.state + "\n",
                        "C.P. "+ address.zip
                    ).toString()

                    findViewById<TextView>(R.id.tvAddress).text = stAddress

                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            // Reached after a successful fill or an unsuccessful entity; exceptions hide the bar
            // in the catch below instead.
            findViewById<ProgressBar>(R.id.progressbar).visibility = View.GONE
        } catch (ex: Exception) {
            findViewById<ProgressBar>(R.id.progressbar).visibility = View.GONE
            ex.printStackTrace()
        }
    }

}
