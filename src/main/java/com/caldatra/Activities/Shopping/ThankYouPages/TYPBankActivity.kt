/*
 * Shows the order confirmation page after a bank payment, built from a JSON order response passed
 * in the launching intent's extras. onCreate parses that response, shows the Paynet container only
 * when paymentWay is 10 and the success container only when success is true, and on success starts
 * a main-thread coroutine that runs getOrderEntity to fill in folio, product count, shipping label
 * and address from the server. The coroutine's job is kept in orderJob so onDestroy can cancel it.
 * ticketPaynet holds a link that the Paynet button opens with an ACTION_VIEW intent.
 */
package com.caldatra.Activities.Shopping.ThankYouPages

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Network.AdminServices
import com.caldatra.Network.RetrofitClient
import com.caldatra.R
import com.caldatra.Utils.Session
import com.caldatra.Utils.Utilities

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.json.JSONObject

class TYPBankActivity : AppCompatActivity() {

    private var params = JSONObject()
    private var session = Session()
    private var mFirebaseAnalytics = AppFirebaseAnalytics()
    var ticketPaynet = ""
    private var orderJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_thankyoupage_bank)
        setToolbar()
        session.init(this)
        mFirebaseAnalytics.init(this,session.getAnalyticsId(),"Thankyoupage_payment_bank")
        // The screen needs both extras and the responseOrder key: extras!! throws without extras,
        // and a missing key becomes the text "null", which JSONObject rejects.
        val mBundle: Bundle = intent.extras!!
        val response = mBundle.getString("responseOrder").toString()
        params = JSONObject(response)

        // ticketPaynet stays empty when the response lacks the key, and the Paynet button then
        // does nothing.
        if(params.has("ticketPaynet")){
            ticketPaynet = params.getString("ticketPaynet")
        }

        // getInt and getBoolean throw JSONException when a key is absent, so the response must
        // always carry paymentWay and success.
        if(params.getInt("paymentWay") == 10){
            findViewById<LinearLayout>(R.id.llPaynetContainer).visibility = View.VISIBLE
        }
        else{
            findViewById<LinearLayout>(R.id.llPaynetContainer).visibility = View.GONE
        }

        if(params.getBoolean("success")){
            // GlobalScope is not tied to the activity's lifecycle, so the job is stored for
            // onDestroy; Dispatchers.Main lets getOrderEntity touch views directly while await
            // suspends instead of blocking the UI thread.
            orderJob = GlobalScope.launch(Dispatchers.Main) {
                val order = params.getString("order")
                getOrderEntity(order)
            }
            findViewById<LinearLayout?>(R.id.containerSuccess)?.visibility = View.VISIBLE
        }
        else{
            findViewById<LinearLayout?>(R.id.containerSuccess)?.visibility = View.GONE
        }

        findViewById<TextView>(R.id.tvSupport).text = TextUtils.concat(
            Utilities().generateSpannableGray(this,"¿Tienes alguna pregunta?\n"
                    +"Llámanos las 24 horas, los 365 días del año.\n"
                    +"También puedes visitar nuestra sección de ")
            , Utilities().generateSpannableAccent(this,"preguntas frecuentes ")
            , Utilities().generateSpannableGray(this," y ")
            , Utilities().generateSpannableAccent(this," soporte")
        )

        findViewById<Button>(R.id.btnFinish).setOnClickListener{
            finish()
        }

        findViewById<Button>(R.id.btnTicketPaynet).setOnClickListener{
            if(ticketPaynet.isNotEmpty()){
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ticketPaynet)))
            }
        }
    }

    override fun onDestroy() {
        // Cancelling before super.onDestroy stops a pending getOrderEntity from updating views of
        // a destroyed activity.
        orderJob?.cancel()
        super.onDestroy()
    }

    private fun setToolbar() {
        val toolbar: Toolbar = findViewById(R.id.main_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        supportActionBar?.setTitle("Confirmación")
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Shows the progress bar, awaits the order entity for the given order and fills the details
     * views; a null response leaves them unchanged, and any exception from the request or parsing
     * hides the bar and is only logged.
     */
    private suspend fun getOrderEntity(order:String){
        try{
            findViewById<ProgressBar>(R.id.progressbar)?.visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressbar)?.bringToFront()

            val entityResponse = RetrofitClient.buildService(AdminServices::class.java, this).getEntityOrder(order).await()

            if(entityResponse != null){
                val str: CharSequence = TextUtils.concat(
                    Utilities().generateSpannableBlack(this,"Folio del pedido: ")
                    , Utilities().generateSpannableGray(this,entityResponse.folio)
                )
                findViewById<TextView>(R.id.tvOrderFolio).text = str

                // A null or empty quantity hides the line; "3" gives "3 productos procesados",
                // while "1" or "0" take the singular text. A non-numeric value makes parseInt
                // throw, which the outer catch handles, leaving shipping and address unset.
                if(entityResponse.quantity.isNullOrEmpty()){
                    findViewById<TextView?>(R.id.tvProductTotal)?.visibility= View.GONE
                }
                else if(Integer.parseInt(entityResponse.quantity) > 1){
                    findViewById<TextView?>(R.id.tvProductTotal)?.text= entityResponse.quantity+" productos procesados"
                }
                else{
                    findViewById<TextView?>(R.id.tvProductTotal)?.text= entityResponse.quantity+" producto procesado"
                }

                // Only shippingMethod 3 gets the pickup label; any other value, including null,
                // gets the delivery-address label.
                if( entityResponse.shippingMethod != null && entityResponse.shippingMethod == 3){
                    findViewById<TextView?>(R.id.tvShippingMethod)?.text = "Recoger en tienda:"
                }
                else{
                    findViewById<TextView?>(R.id.tvShippingMethod)?.text = "Dirección de entrega:"
                }

                // Address errors are logged without aborting the rest of the page
                try{
                    // A null address throws here; the inner catch keeps that from skipping the
                    // progress bar hiding below.
                    val address = entityResponse.address!!

                    // An interior number such as "4B" becomes " (4B)" after the exterior number;
                    // an empty one adds nothing.
                    val interior = if( address.interiorNumber.isNotEmpty() ){
                        " (${address.interiorNumber})"
                    }
                    else{
                        ""
                    }

                    val name = if( address.name.isNotEmpty() ){
                        "${address.name}\n"
                    }
                    else{
                        ""
                    }

                    // Builds up to five lines: an optional name, street with numbers, location and
                    // suburb, municipality and state, then the postal code.
                    val move:CharSequence = TextUtils.concat(
                        "${name}${address.street} #${address.exteriorNumber}$interior",
                        "\n",
                        "${address.location} ${address.suburb}",
                        "\n",
                        "${address.municipality}, ${address.state}\n",
                        "C.P. ${address.zip}"
                    )
                    findViewById<TextView>(R.id.tvAddress).text = move.toString()
                }
                catch(ex:Exception){
                    ex.printStackTrace()
                }
            }
            // Reached after a filled or null response, so the bar hides in both cases.
            findViewById<ProgressBar>(R.id.progressbar)?.visibility = View.GONE
        }
        catch(ex:Exception){
            // The error path must hide the bar too, or it would stay visible over the page.
            findViewById<ProgressBar>(R.id.progressbar)?.visibility = View.GONE
            ex.printStackTrace()
        }
    }
}
