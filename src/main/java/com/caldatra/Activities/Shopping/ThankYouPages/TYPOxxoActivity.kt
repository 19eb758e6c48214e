/*
 * Shows the thank-you screen for an order to be paid at an OXXO store. It parses the order summary
 * passed as a JSON string in the "responseOrder" extra, then fills the folio, the total and a
 * three-day expiry text right away. It then fetches the full order on a main-thread coroutine to
 * fill the payment reference, barcode image, shipping label and address. The coroutine's Job is
 * kept in orderJob so onDestroy can cancel it. The up arrow and back both close with
 * RESULT_CANCELED, while the finish button closes without setting a result here.
 */
package com.caldatra.Activities.Shopping.ThankYouPages

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Network.AdminServices
import com.caldatra.Network.RetrofitClient
import com.caldatra.R
import com.caldatra.Utils.Session
import com.caldatra.Utils.Utilities

import java.text.SimpleDateFormat
import java.util.Calendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.json.JSONObject

class TYPOxxoActivity : AppCompatActivity() {
    /**
     * Holds the summary parsed in onCreate; its keys "order", "totalItems" and "totalPurchase" are
     * read with getString, which throws JSONException if any is missing.
     */
    private var params = JSONObject()
    private val session = Session()
    private var mFirebaseAnalytics = AppFirebaseAnalytics()
    private var orderJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_thankyoupage_oxxo)
        setToolbar()
        // The session must be initialised before getAnalyticsId is read on the next line.
        session.init(this)
        mFirebaseAnalytics.init(this, session.getAnalyticsId(), "Thankyoupage_payment_oxxo")


        // The !! throws if the activity was started without extras, and the string template turns
        // a missing "responseOrder" into the text "null", which JSONObject cannot parse.
        params = JSONObject("${intent.extras!!.getString("responseOrder")}")

        // Dispatchers.Main lets getOrderEntity touch views directly. launch returns at once, so
        // the texts below are set before the reply arrives, and tvOrderFolio may later be
        // overwritten.
        orderJob = GlobalScope.launch(Dispatchers.Main) {
            getOrderEntity(params.getString("order"))
        }

        val todayDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX")
        //get current date time with Calendar()
        val cal = Calendar.getInstance()
        // The expiry is the device's current time plus three calendar days, formatted with the
        // pattern above and then passed to formatDateLetters; it is not read from the server.
        cal.add(Calendar.DATE, 3)

        val endDate = todayDate.format(cal.time)
        findViewById<TextView>(R.id.tvExpired).text = "Expira el: ${Utilities().formatDateLetters(endDate)} (3 días)."

        // Shown until a successful fetch replaces it with authRequest.folio.
        findViewById<TextView>(R.id.tvOrderFolio).text = Utilities().decode(params.getString("order"))
        // A totalItems of "1" gives " producto): " and "2" gives " productos): "; a non-numeric
        // value throws NumberFormatException and aborts onCreate.
        val isPlural = if (params.getString("totalItems").toInt() > 1) " productos): " else " producto): "
        findViewById<TextView>(R.id.tvHeader).text = TextUtils.concat(
                Utilities().generateSpannableBlack(this, "Total a pagar (${params.getString("totalItems")}${isPlural}"),
                Utilities().generateSpannableGreen(this, Utilities().numberFormat(params.getString("totalPurchase").toFloat()))
        )

        findViewById<Button>(R.id.btnFinish).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.searchOxxo).setOnClickListener {
            // A failure to start the view intent, such as no app being able to open the link, is
            // only logged.
            try {
                //Para buscar en el mapa
                val gmmIntentUri =
                        Uri.parse("http://maps.google.com/maps?q=oxxo")
                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                startActivity(mapIntent)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        findViewById<TextView>(R.id.tvSupport).text = TextUtils.concat(
                Utilities().generateSpannableGray(this, "¿Tienes alguna pregunta?\nLlámanos las 24 horas, los 365 días del año.\nTambién puedes visitar nuestra sección de "),
                Utilities().generateSpannableAccent(this, "preguntas frecuentes"),
                Utilities().generateSpannableGray(this, " y "),
                Utilities().generateSpannableAccent(this, "soporte")
        )

    }

    /**
     * await suspends until the order request completes. Only a non-null response with success true
     * fills the views; in every other case only the progress bar is hidden.
     */
    private suspend fun getOrderEntity(order: String) {
        try {
            findViewById<ProgressBar>(R.id.progressbar).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressbar).bringToFront()
            val authRequest = RetrofitClient.buildService(AdminServices::class.java, this).getEntityOrder(order).await()
            if (authRequest != null) {
                if (authRequest.success) {
                    findViewById<TextView>(R.id.tvOrderFolio).text = authRequest.folio

                    findViewById<TextView>(R.id.tvReferencePayment).text = authRequest.referenceOXXO
                    //cargar imagen del código de barras
                    val options = RequestOptions()
                    options.diskCacheStrategy(DiskCacheStrategy.ALL)
                    options.centerCrop()
                    Glide.with(this)
                            .load(authRequest.barcodeOXXO)
                            .apply(options)
                            .into(findViewById<ImageView>(R.id.imgBarcode))

                    // A shippingMethod of 3 selects the pickup label; null or any other value
                    // selects the delivery label.
                    if (authRequest.shippingMethod != null && authRequest.shippingMethod == 3) {
                        findViewById<TextView>(R.id.tvShippingMethod)?.text = "Recoger en tienda:"
                    } else {
                        findViewById<TextView>(R.id.tvShippingMethod)?.text = "Dirección de entrega:"
                    }


                    // The inner try keeps a null address (the !! throws) or a failure while
                    // building the text from reaching the outer catch, so the progress bar is
                    // still hidden below.
                    try {
                        val address = authRequest.address!!
                        // The name line and the interior number in parentheses are added only when
                        // they are non-empty.
                        findViewById<TextView>(R.id.tvAddress).text =
                                (if (address.name.isNotEmpty()) "${address.name}\n" else "") +
                                        address.street + " #" + address.exteriorNumber + ((if (address.interiorNumber.isNotEmpty()) " (${address.interiorNumber})" else "")) +
                                        "\n" +
                                        address.location +
                                        " " +
                                        address.suburb +
                                        "\n" +
                                        address.municipality +
                                        ", " +
                                        address.state +
                                        "\n" +
                                        "C.P. " +
                                        address.zip
                    } catch (ex: java.lang.Exception) {
                        ex.printStackTrace()
                    }
                }
            }
            findViewById<ProgressBar>(R.id.progressbar).visibility = View.GONE
        } catch (ex: java.lang.Exception) {
            // Any failure in the request or in the view updates lands here, including the
            // cancellation thrown when onDestroy cancels the job, and the progress bar is still
            // hidden.
            ex.printStackTrace()
            findViewById<ProgressBar>(R.id.progressbar).visibility = View.GONE
        }
    }

    private fun setToolbar(){
        setSupportActionBar(findViewById<View>(R.id.main_toolbar) as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        supportActionBar?.title = "Pago en oxxo"
    }

    override fun onDestroy() {
        // Stops a pending fetch at its next suspension, so it does not go on updating the views of
        // a destroyed activity.
        orderJob?.cancel()
        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        val intent = Intent()
        setResult(RESULT_CANCELED, intent)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id: Int = item.itemId

        // The up arrow is handled like back: it returns RESULT_CANCELED with an empty intent and
        // closes the screen.
        if(id == android.R.id.home) {
            val intent = Intent()
            setResult(RESULT_CANCELED, intent)
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
