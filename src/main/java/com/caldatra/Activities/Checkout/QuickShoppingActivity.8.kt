package com.caldatra.Activities.Checkout

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.RadioButton
import androidx.appcompat.app.AppCompatActivity
import com.ixtetec.Interfaces.OnTaxDataClick
import com.ixtetec.Utils.DeviceFinger
import com.caldatra.Activities.ConfirmShopping.BankConfirmActivity
import com.caldatra.Activities.Shopping.ReDesign.ThankYouPageDesign
import com.caldatra.Network.AddressResponse
import com.caldatra.Network.AdminServices
import com.caldatra.Network.CFDI
import com.caldatra.Network.CardResponse
import com.caldatra.Network.CheckoutResponse
import com.caldatra.Network.DataNewOrder
import com.caldatra.Network.DigitalVale
import com.caldatra.Network.NewOrderRequest
import com.caldatra.Network.PaymentMethodsResponse
import com.caldatra.Network.ProductRequest
import com.caldatra.Network.TaxData
import com.caldatra.Network.TaxDataOrderRequest
import com.caldatra.Network.ZonesStores
import com.caldatra.R
import com.caldatra.Utils.InstanceConfig
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject
import retrofit2.HttpException

class QuickShoppingActivity : AppCompatActivity(), OnMapReadyCallback, OnTaxDataClick {

    private var globalPaymentMethodId = 0
    private var deviceIDOpenPay:String?=null
    private lateinit var cbDeliveryExpress:CheckBox
    private var credivaleBitmap: Bitmap? = null
    private var base64Vale:String?=null
    private var pointsToExchange = 0.0
    /**
     * Set to 1, 3 or 4 in finishShopping() from the delivery options.
     */
    private var shippingMethodSelected = 0
    private var selectedCard : CardResponse?=null
    private var paymentMethodSelected: PaymentMethodsResponse? = null
    private lateinit var itemCart: ProductRequest
    private lateinit var checkout: CheckoutResponse
    private lateinit var deviceFinger: DeviceFinger
    private var taxDataSelected: TaxData? = null
    private var usoCFDISelected: CFDI? = null
    lateinit var retrofitClient: AdminServices
    var storeSelected: ZonesStores?=null
    var addressSelected: AddressResponse? = null

    // id metodo de pago
    private val OPENPAY: Int
    private val PAYPAL: Int
    private val BBVA: Int
    private val OXXO: Int
    private val CREDIVALE: Int
    private val NETPAY: Int
    private val PAYNET: Int

    /**
     * Request code used when starting BankConfirmActivity for a result.
     */
    private val WEBVIEW: Int

    var ticketPaynet:String?=null
    override fun onBackPressed() {
        super.onBackPressed()
        val returnIntent = Intent()
        setResult(Activity.RESULT_CANCELED, returnIntent)
        finish()
    }


    /**
     * Creates the order from the current screen state and the checkout. It then opens the screen
     * that the server's payment way needs. Every failure ends in a snackbar, and the confirm
     * button is re-enabled 3 s later.
     */
    suspend fun finishShopping() {
        try {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressBar)?.bringToFront()

            // Marks the chosen method as checked before it is serialized into the order request.
            paymentMethodSelected?.checked = true

            // Scaling runs only when a credivale image was attached, and before getBase64Vale() is
            // called below.
            if (credivaleBitmap != null) {
                scaleBitmap()
            }
            // The pattern gives eight date digits, an underscore and six time digits. The
            // formatter uses the default locale.
            val pattern = "yyyyMMdd_HHmmss"
            val simpleDateFormat = SimpleDateFormat(pattern)
            val credivaleName =
                "ixtetec_credivale_" + simpleDateFormat.format(Date()) + ""
            val instanceConfig = InstanceConfig()
            instanceConfig.init(this)
            val folio = String.format("%s", findViewById<TextInputEditText>(R.id.etFolioVale).text).trim()
            val amount = String.format("%s", findViewById<TextInputEditText>(R.id.etAmountVale).text).trim()
            val folioIne = String.format("%s", findViewById<TextInputEditText>(R.id.etFolioINE).text).trim()
            val base64 = getBase64Vale()
            var isExpress = false
            // Shipping codes: home delivery with express is 4, plain home delivery is 1, and
            // anything else is 3. isExpress is true only together with 4.
            if (findViewById<RadioButton>(R.id.rbHomeDelivery).isChecked) {
                if (cbDeliveryExpress.isChecked) {
                    shippingMethodSelected = 4
                    isExpress = true
                } else {
                    shippingMethodSelected = 1
                }
            } else {
                shippingMethodSelected = 3
            }
            // The vale is built and sent even when the payment method is not CREDIVALE. The file
            // extension always matches the "jpg" type given here.
            val vale = DigitalVale(
                false,
                folio,
                amount,
                folioIne,
                base64,
                credivaleName,
                "jpg",
                instanceConfig.getUUID()
            )
            //generar orden
            val response = retrofitClient.createOrders(
                DataNewOrder(
                    NewOrderRequest(
                        paymentMethodSelected!!.id == CREDIVALE,
                        addressSelected,
                        checkout,
                        null,
                        paymentMethodSelected,
                        vale,
                        getSelectedCard(),
                        deviceFinger.info,
                        deviceIDOpenPay,
                        itemCart,
                        pointsToExchange,
                        shippingMethodSelected,
                        storeSelected?.code,
                        isExpress,
                        if (getUsoCFDISelected() != null) TaxDataOrderRequest(getUsoCFDISelected(),getTaxDataSelected()) else null
                    )
                )
            ).await()

            //ir a la siguiente actividad
            if (response.created) {
                // A missing body becomes an empty string, so the "body" key is always present.
                val body = (response.body ?: "")
                val json = JSONObject()
                json.put("created", response.created)
                json.put("success", response.created)
                // Kept so later steps know which payment way the server actually used.
                globalPaymentMethodId = response.paymentWay.toInt()
               ticketPaynet=response.ticket
                json.put("paymentWay", response.paymentWay.toInt())
                json.put("order", response.order)
                json.put("reference", response.reference)
                json.put("barcode", response.barcode)
                json.put("paypal", Gson().toJson(response.paypal))
                json.put("totalItems", checkout.cart!!.totalProducts)
                json.put("totalPurchase", checkout.prices!!.total)
                json.put("openPayURL", response.url)
                json.put("ticketPaynet", response.ticket)
                // The address lines are sent empty, though the keys are still present for the next
                // screen.
                json.put("addressFirstLine", "")
                json.put("addressSecondLine", "")
                json.put("addressThirdLine", "")
                json.put("body", body)
                // paymentName stays empty when no checkout method has the returned id.
                var paymentName = ""
                for (it in checkout.paymentMethods) {
                    if (it.id == response.paymentWay.toInt()) {
                        paymentName = it.name
                        break
                    }
                }
                json.put("paymentMethodName",paymentName)
                // "netpay" is "ok" only when netpay data came back. Otherwise it is an empty
                // string, and no status or URL keys are added.
                if (response.netpay!=null) {
                    json.put("netpay", "ok")
                    json.put("netpayStatus", response.netpay!!.status)
                    json.put("netpayURL", response.netpay!!.url)
                }else{
                    json.put("netpay", "")
                }
                //ocultar progress
                findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE

                // The branch follows the paymentWay returned by the server, not the method picked
                // on screen. A value matching no branch opens no screen, and the progress bar is
                // already hidden by then.
                val paymentWaySelected = response.paymentWay.toInt()
                when (paymentWaySelected) {
                    BBVA -> {
                        val intent = Intent(this, BankConfirmActivity::class.java)
                        intent.putExtra("responseOrder", json.toString())
                        // This extra goes on this activity's own intent, not on the intent being
                        // started.
                        getIntent().putExtra("title",paymentName)
                        // BankConfirmActivity is started for a result under the WEBVIEW request
                        // code, so this activity stays open. The thank-you branches call finish()
                        // instead.
                        startActivityForResult(intent, WEBVIEW)
                    }
                    CREDIVALE -> {
                        val intent = Intent(this, ThankYouPageDesign::class.java)
                        intent.putExtra("responseOrder", json.toString())
                        startActivity(intent)
                        finish()
                    }
                    OXXO -> {
                        val intent = Intent(this, ThankYouPageDesign::class.java)
                        intent.putExtra("responseOrder", json.toString())
                        startActivity(intent)
                        finish()
                    }
                    PAYPAL -> {
                        val intent = Intent(this, BankConfirmActivity::class.java)
                        intent.putExtra("responseOrder", json.toString())
                        getIntent().putExtra("title",paymentName)
                        startActivityForResult(intent, WEBVIEW)
                    }
                    NETPAY -> {
                        // NETPAY goes to the bank confirmation only when the netpay status is
                        // "REVIEW". Any other status, including a null netpay, goes straight to
                        // the thank-you page.
                        if (response.netpay?.status == "REVIEW") {
                            val intent = Intent(this, BankConfirmActivity::class.java)
                            intent.putExtra("responseOrder", json.toString())
                            getIntent().putExtra("title",paymentName)
                            startActivityForResult(intent, WEBVIEW)
                        } else {
                            val intent = Intent(this, ThankYouPageDesign::class.java)
                            intent.putExtra("responseOrder", json.toString())
                            startActivity(intent)
                            finish()
                        }
                    }
                    OPENPAY -> {
                        when {
                            // OPENPAY needs the confirmation screen only when the server sends a
                            // URL. A null or empty URL means the order is done.
                            response.url.isNullOrEmpty() -> {
                                val intent = Intent(this, ThankYouPageDesign::class.java)
                                intent.putExtra("responseOrder", json.toString())
                                startActivity(intent)
                                finish()
                            }
                            else -> {
                                val intent = Intent(this, BankConfirmActivity::class.java)
                                intent.putExtra("responseOrder", json.toString())
                                getIntent().putExtra("title",paymentName)
                                startActivityForResult(intent, WEBVIEW)
                            }
                        }
                    }
                    PAYNET->{
                        val intent = Intent(this, ThankYouPageDesign::class.java)
                        intent.putExtra("responseOrder", json.toString())
                        startActivity(intent)
                        finish()
                    }
                }
            } else {
                //mostrar mensaje de que hubo un error y ocultar el progressbar
                Handler().postDelayed({
                    findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                    findViewById<Button>(R.id.btnConfirm)?.isEnabled = true
                }, 3000)
                // The snackbar shows at once, while the progress bar and confirm button are
                // restored after 3000 ms.
                Snackbar.make(
                    findViewById(android.R.id.content),
                    getString(R.string.transactionError),
                    Snackbar.LENGTH_SHORT
                ).show()
            }
        } catch (e: HttpException) {
            try {
                // The error body is expected to hold an "error" entry that is itself JSON, as an
                // object or as a string of JSON, with a "message" field. A null body, a missing
                // key or unparsable text drops to the generic transaction error below.
                val json = e.response()?.errorBody()!!.string()
                val errorMessage = JSONObject(json).get("error").toString()
                val jsonError = JSONObject(errorMessage)
                val messageError = jsonError.getString("message")
                val sn = Snackbar.make(
                    findViewById(android.R.id.content),
                    messageError,
                    Snackbar.LENGTH_SHORT
                )
                sn.show()
            } catch (e1: Exception) {
                Snackbar.make(
                    findViewById(android.R.id.content),
                    getString(R.string.transactionError),
                    Snackbar.LENGTH_SHORT
                ).show()
            }

            // Handler() binds to the calling thread's Looper, so this path must run on a thread
            // that has one, such as the main thread.
            Handler().postDelayed({
                findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                findViewById<Button>(R.id.btnConfirm)?.isEnabled = true
            }, 3000)

        } catch (e: Exception) {
            Handler().postDelayed({
                findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                findViewById<Button>(R.id.btnConfirm)?.isEnabled = true
            }, 3000)
            Snackbar.make(
                findViewById(android.R.id.content),
                getString(R.string.transactionError),
                Snackbar.LENGTH_SHORT
            ).show()
            e.printStackTrace()
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId){
            // The toolbar's up button cancels the same way the back button does.
            android.R.id.home ->{
                setResult(Activity.RESULT_CANCELED, Intent())
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }


}
