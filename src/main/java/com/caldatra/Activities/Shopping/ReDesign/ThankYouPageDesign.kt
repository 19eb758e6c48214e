/*
 * Shows the order confirmation screen after checkout. onCreate parses the "responseOrder" JSON
 * extra, and drawScreen sets the header and chooses which views are visible from the payment way.
 * drawScreen then launches getInfo on the main dispatcher, which fetches the order by its token
 * and fills in the folio, product count, address, reference and barcode. getInfo and onError work
 * on the same synthetic view references, and onError replaces the header and hides the details
 * when the fetch fails or returns null. infoJob keeps the coroutine so onDestroy can cancel it.
 */
package com.caldatra.Activities.Shopping.ReDesign

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.ixtetec.Activities.AccountOptions.Orders.TrackingActivity
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Network.AdminServices
import com.caldatra.Network.RetrofitClient
import com.caldatra.R
import com.caldatra.Utils.Session
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.activity_thank_you_page_design.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

class ThankYouPageDesign : AppCompatActivity() {

    /**
     * Compared against OXXO and PAYNET to pick the layout. It is set only when success is true, so
     * the default 0 never reaches either branch.
     */
    private var paymentWay = 0
    private var success = false
    /**
     * Replaced in onCreate by the parsed intent extra. drawScreen reads every order field from it.
     */
    private var params = JSONObject()
    /**
     * Assigned only in drawScreen's success branch, before getInfo is launched. That order keeps
     * getInfo from reading it uninitialized.
     */
    private lateinit var token : String
    private val session = Session()
    private var mFirebaseAnalytics = AppFirebaseAnalytics()
    /**
     * Assigned and read only when paymentWay equals PAYNET, by the download button's listener set
     * in the same branch.
     */
    private lateinit var ticketPaynet : String
    /**
     * Holds the coroutine started by drawScreen so onDestroy can cancel it. It is null when
     * success was false.
     */
    private var infoJob : Job? = null

    private val OXXO = 3
    private val PAYNET = 10

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_thank_you_page_design)

        session.init(this)

        mFirebaseAnalytics.init(this,session.getAnalyticsId(), "Thankyoupage")
        val extras = intent.extras
        // A missing bundle or key turns into the text "null", which the JSONObject constructor
        // rejects with a JSONException. getBoolean also throws if "success" is absent.
        params = JSONObject(extras?.getString("responseOrder").toString())
        success = params.getBoolean("success")

        // Must run after params and success are set. When success is false, only the toolbar is
        // configured and no order details are requested.
        drawScreen()
        configControls()

    }

    override fun onDestroy() {
        // The job runs in GlobalScope, which is not tied to this activity. Cancelling here stops
        // getInfo from touching views after the screen is destroyed.
        infoJob?.cancel()
        super.onDestroy()
    }

    /**
     * Runs on the main dispatcher, so it can update views directly and suspends only while
     * awaiting the service response.
     */
    private suspend fun getInfo() {
        try {
            // Hides the details and shows the spinner while the request is in flight. Both are
            // restored on every non-cancelled exit.
            llInformationContainer?.visibility=View.GONE
            progressbar?.visibility = View.VISIBLE
            progressbar?.bringToFront()
            val service = RetrofitClient.buildService(AdminServices::class.java,this)
            val response = service.getEntityOrder(this.token).await()

            if (response != null){
                tvOrderFolio?.text = "Folio: ${response.folio}"
                // The quantity is compared as a string, so "1" gives "1 Producto" and "3" gives "3
                // Productos".
                tvProductNumber?.text = if(response.quantity == "1"){ "1 Producto" }else{ "${response.quantity} Productos" }
                tvProductNumberOxxo?.text = if(response.quantity == "1"){ "1 Producto" }else{ "${response.quantity} Productos" }

                // Tracking is offered only when shippingMethod is 4.
                if(response.shippingMethod == 4){
                    btnTracking?.visibility = View.VISIBLE
                }else{
                    btnTracking?.visibility = View.GONE
                }

                // The listener is attached even when the button is hidden. It captures this
                // response's folio for TrackingActivity.
                btnTracking?.setOnClickListener {
                    val intent = Intent(this, TrackingActivity::class.java)
                    intent.putExtra("folio",response.folio)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                }
                // If the reference is null, the view keeps its layout text.
                if(response.referenceOXXO != null){
                    tvOxxoReference?.text = "Referencia de pago: ${response.referenceOXXO}"
                }
                if(response.barcodeOXXO != null){
                    val options = RequestOptions()
                    options.diskCacheStrategy(DiskCacheStrategy.ALL)
                    // If imgOxxoBarCode is absent, the !! throws, and the generic catch below
                    // turns that into onError.
                    Glide.with(this)
                        .load(response.barcodeOXXO)
                        .apply(options)
                        .into(imgOxxoBarCode!!)
                }

                if(response.address != null){

                    var completedAddress = ""
                    // Methods 1 and 4 get the delivery label, and any other value gets the pickup
                    // label.
                    completedAddress = when (response.shippingMethod) {
                        1 -> {
                            "Dirección de entrega:\n"
                        }
                        4 -> {
                            "Dirección de entrega:\n"
                        }
                        else -> {
                            "Dirección a recoger:\n"
                        }
                    }

                    // Empty fields are dropped together with their separators, while "México." is
                    // always added. For example, street "Juarez", number "12", location "Centro",
                    // suburb "Col A", municipality "Culiacán", state "Sinaloa" and zip "80000"
                    // give "Juarez # 12,Centro Col A\nCuliacán, Sinaloa, México.\nC.P 80000".
                    completedAddress += (if(response.address!!.street.isEmpty()){ "" } else { response.address!!.street }) +
                                             (if(response.address!!.exteriorNumber.isEmpty()){ "" } else { " # " + response.address!!.exteriorNumber + "," }) +
                                             (if(response.address!!.location.isEmpty()){ "" } else {response.address!!.location + " "  }) +
                                             (if(response.address!!.suburb.isEmpty()){ "" } else { response.address!!.suburb + "\n"  }) +
                                             (if(response.address!!.municipality.isEmpty()){ "" } else { response.address!!.municipality + ", " }) +
                                             (if(response.address!!.state.isEmpty()){ "" } else { response.address!!.state + ", " }) + "México.\n" +
                                             (if(response.address!!.zip.isEmpty()) { "" } else { "C.P " + response.address!!.zip})

                    // Both address views get the same text, and the visibility set by drawScreen
                    // decides which one the user sees.
                    tvAddress?.text = completedAddress
                    tvAddressOxxo?.text = completedAddress
                }else{
                    tvAddress?.visibility = View.GONE
                    tvAddressOxxo?.visibility = View.GONE
                }

                llInformationContainer?.visibility=View.VISIBLE
            }else{
                onError()
            }
            // Reached on both the success and the null-response paths.
            progressbar?.visibility = View.GONE
        }catch (e : CancellationException){
            throw e
        }catch (e : Exception){
            onError()
            progressbar?.visibility = View.GONE
            e.printStackTrace()
        }
    }

    /**
     * Turns the screen into an error state: it replaces the header and message and hides the
     * folio, address, Oxxo block and buttons. It leaves llInformationContainer visible so the
     * message can be read.
     */
    private fun onError(){
        Snackbar.make(findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
        imgHeader?.setImageResource(R.drawable.ic_order_error)
        tvHeaderTitle?.text = "Algo salió mal"
        tvImportantMessage?.text="Tu transacción no pudo ser procesada\nPorfavor inténtalo más tarde"
        tvHeaderDescription?.visibility=(View.GONE)
        tvOrderFolio?.visibility = View.GONE
        tvAddress?.visibility = View.GONE
        llOxxoContainer?.visibility = View.GONE
        btnDownloadTicket?.visibility = View.GONE
        btnTracking?.visibility = View.GONE
        llInformationContainer?.visibility=View.VISIBLE

    }

    /**
     * Only the success path uses the payment fields, and each call to getString or getInt throws
     * if its key is missing.
     */
    private fun drawScreen() {

        setToolbar()

        if (success) {
            token = params.getString("order")
            paymentWay = params.getInt("paymentWay")
            //Paynet
            if(paymentWay == PAYNET){
                ticketPaynet = params.getString("ticketPaynet")
                btnDownloadTicket?.setOnClickListener {
                    // Opens the ticket link with whatever app handles ACTION_VIEW for that URI.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(ticketPaynet))
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                }
            }

            // The PAYNET layout shows the download button and the regular address and product
            // views. The OXXO layout shows its own container and Oxxo variants. Any other value
            // shows the check header.
            if(paymentWay == PAYNET) {
                imgHeader?.setImageResource(R.drawable.ic_big_store)
                tvHeaderTitle?.text =
                    "Quedamos en espera de tu pago"
                tvHeaderDescription?.text =
                    "Pague en efectivo de forma segura escaneando su ticket de pago."
                llOxxoContainer?.visibility = View.GONE
                tvHeaderDescription?.visibility = View.VISIBLE
                btnDownloadTicket?.visibility = View.VISIBLE
                tvAddress?.visibility = View.VISIBLE
                tvProductNumber?.visibility = View.VISIBLE
                tvAddressOxxo?.visibility = View.GONE
                tvProductNumberOxxo?.visibility = View.GONE
                tvImportantMessage?.visibility = View.VISIBLE
            }else if (paymentWay == OXXO) {
                imgHeader?.setImageResource(R.drawable.ic_big_store)
                tvHeaderTitle?.text =
                    "Quedamos en espera de tu pago"
                tvHeaderDescription?.text =
                    "Revisa tu correo electrónico o toma captura de pantalla de tu ticket de pago.\nUna vez realizado su pago su pedido será procesado."
                llOxxoContainer?.visibility = View.VISIBLE
                tvHeaderDescription?.visibility = View.VISIBLE
                btnDownloadTicket?.visibility = View.GONE
                tvAddress?.visibility = View.GONE
                tvProductNumber?.visibility = View.GONE
                tvAddressOxxo?.visibility = View.VISIBLE
                tvProductNumberOxxo?.visibility = View.VISIBLE
                tvImportantMessage?.visibility = View.GONE
            } else {
                imgHeader?.setImageResource(R.drawable.ic_big_check)
                tvHeaderTitle?.text = "¡GRACIAS!"
                llOxxoContainer?.visibility = View.GONE
                tvHeaderDescription?.visibility = View.GONE
                btnDownloadTicket?.visibility=View.GONE
                tvAddress?.visibility = View.VISIBLE
                tvProductNumber?.visibility = View.VISIBLE
                tvAddressOxxo?.visibility = View.GONE
                tvProductNumberOxxo?.visibility = View.GONE
                tvImportantMessage?.visibility = View.GONE
            }
            // Launched after the visibility setup, so getInfo's loading state and its results
            // override the views set above.
            infoJob = GlobalScope.launch(Dispatchers.Main) { getInfo() }
        }
    }
    private fun configControls() {
        // This button, the up arrow and back all close the screen through finish.
        btnGoShopping?.setOnClickListener {
            finish()
        }
    }

    private fun setToolbar(){
        val toolbar : Toolbar = findViewById(R.id.main_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        supportActionBar?.title = "Confirmación"
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home item is the up arrow that setToolbar enables.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
