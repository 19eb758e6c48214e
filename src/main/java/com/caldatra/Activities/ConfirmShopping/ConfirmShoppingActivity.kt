/*
 * Shows the order summary for a cart and places the order. The delivery address, payment method,
 * voucher data and saved card arrive as JSON strings in the intent extras. onCreate parses the
 * extras and builds a service bound to the address zip, then starts getAuthInfo and
 * getCheckoutInfo as main-thread coroutines. Each later change (a coupon, blue points, a quantity
 * or a deletion) sends a new checkout request through getCheckoutInfo, which replaces `checkout`
 * and redraws prices, coupon and points. finishShopping builds the order from `checkout`, the
 * parsed JSON, the encoded voucher image and the chosen tax data. It then either returns a
 * "responseOrder" JSON with RESULT_OK or opens BankConfirmActivity, whose result onActivityResult
 * passes back to the caller.
 */
package com.caldatra.Activities.ConfirmShopping

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Base64
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixtetec.Activities.AccountOptions.BillingData.TaxDataActivity
import com.ixtetec.Activities.Products.ProductDetailActivity
import com.ixtetec.Adapters.TaxDataAdapter
import com.ixtetec.Interfaces.OnTaxDataClick
import com.ixtetec.OpenPay.OpenPayApp
import com.ixtetec.Utils.DeviceFinger
import com.caldatra.Activities.Components.StartActivity
import com.caldatra.Adapters.ShoppingCartAdapter
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Interfaces.OnItemShoppingCartClick
import com.caldatra.Network.AddressResponse
import com.caldatra.Network.AdminServices
import com.caldatra.Network.CFDI
import com.caldatra.Network.CardResponse
import com.caldatra.Network.CheckoutRequestCart
import com.caldatra.Network.CheckoutResponse
import com.caldatra.Network.CreateOrderResponse
import com.caldatra.Network.DataCheckoutCart
import com.caldatra.Network.DataNewItemCart
import com.caldatra.Network.DataNewOrder
import com.caldatra.Network.DigitalVale
import com.caldatra.Network.LoginResponse
import com.caldatra.Network.NewItemCartRequest
import com.caldatra.Network.NewOrderRequest
import com.caldatra.Network.PaymentMethodsResponse
import com.caldatra.Network.ProductsCart
import com.caldatra.Network.RetrofitClient
import com.caldatra.Network.TaxData
import com.caldatra.Network.TaxDataOrderRequest
import com.caldatra.R
import com.caldatra.Utils.InstanceConfig
import com.caldatra.Utils.Session
import com.caldatra.Utils.Utilities
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import mx.openpay.android.Openpay
import org.json.JSONObject
import retrofit2.HttpException

/**
 * Implements the cart-row and tax-data-row callbacks, so ShoppingCartAdapter and TaxDataAdapter
 * report clicks back into this activity.
 */
class ConfirmShoppingActivity : AppCompatActivity(), OnItemShoppingCartClick,OnTaxDataClick {

    /**
     * Request code for the phone verification screen. A RESULT_OK under this code runs
     * finishShopping from onActivityResult.
     */
    var CHECK_CELLPHONE = 1000
    /**
     * Request code for every BankConfirmActivity launch. On RESULT_OK its returned order JSON is
     * passed back to the caller.
     */
    private var WEBVIEW = 2000

    private lateinit var retrofitClient: AdminServices
    private val mAdapter = ShoppingCartAdapter()
    private val session = Session()
    /**
     * Holds the latest server checkout and is replaced on every successful getCheckoutInfo
     * response. validateBalanceBluePonints and finishShopping read it, so they need at least one
     * response to have arrived first.
     */
    private lateinit var checkout: CheckoutResponse
    /**
     * Set when a response carries a coupon and cleared when a later one does not. Together with
     * newCoupon it decides whether a coupon-less response shows the "invalid coupon" message.
     */
    var existCoupon = false;
    /**
     * Set only when the payment method id is 2 and Utilities does not class the folio as
     * electronic. While it is true, the pay button refuses to continue until credivaleBitmap holds
     * an image.
     */
    private var isValeFisico = false
    /**
     * Set from the coupon's percentageDiscount in getCheckoutInfo and reset to 0 by deleteCoupon.
     */
    private var percentDiscountCoupon = 0F
    /**
     * Built with Gson from the "selectedCard" extra and sent unchanged in the order request. It is
     * null when the extra is missing.
     */
    private var selectedCard: CardResponse? = null
    private var mFirebaseAnalytics =  AppFirebaseAnalytics()
    /**
     * Replaced with the products of each checkout response and then bound to mAdapter.
     */
    private var itemList: MutableList<ProductsCart> = ArrayList()
    /**
     * Taken from the payment method JSON "id". A value of 2 switches requests and displayed prices
     * to credit pricing, and 5 triggers the device fingerprint setup before each checkout.
     */
    private var paymentMethodId = 0
    /**
     * Raw JSON strings from the extras. bindData and onCreate parse them into the JSONObject
     * fields below.
     */
    private var paramsAddress = ""
    private var paramsPaymentMethod = ""
    private var crediVale = ""
    private var objectAddress = JSONObject()
    internal var objectPaymentMethod = JSONObject()
    private var objectCrediVale = JSONObject()
    /**
     * Points the user asked to redeem. They are sent with every checkout request and with the
     * order. The delete action and clearBluePoints reset them to 0.0.
     */
    private var pointsToExchange = 0.0
    /**
     * Three address lines written by bindData and copied into the responseOrder JSON handed to the
     * next screen.
     */
    private var addressFirstLine = ""
    private var addressSecondLine = ""
    private var addressThirdLine = ""
    /**
     * Read from deviceFinger.info just before the order is created. deviceFinger is only
     * initialised in getCheckoutInfo when the payment method id is 5.
     */
    private var deviceFingerprintId = ""
    private var deviceFinger = DeviceFinger()
    /**
     * paymentWay of the last created order. onActivityResult writes it back into the JSON returned
     * from BankConfirmActivity.
     */
    private var globalPaymentMethodId = 0

    /**
     * Wallet balance as text. It stays empty until getAuthInfo finds blue points, and
     * showBluePoints formats it.
     */
    private var bluepointsBalance = ""
    /**
     * Link from the blue points conditions, stored when the server disallows redeeming points.
     */
    private var bluepointsURL = ""
    var validationCellphone= true
    /**
     * Openpay device id. It stays empty unless the device collector returns a non-empty value in
     * getDeviceID.
     */
    private var deviceIDOpenPay = ""
    /**
     * Set by the apply-coupon button and cleared at the end of each getCheckoutInfo. A response
     * without a coupon then reports the code as invalid.
     */
    var newCoupon = false

    /**
     * Request codes for the camera and gallery pickers and for the permission request.
     */
    private val REQUEST_CAMERA = 3002
    private val REQUEST_GALLERY = 3000
    private val READ_STORAGE = 3001
    /**
     * Path of the file created by createImageFile for the camera to write into. The REQUEST_CAMERA
     * result decodes from it.
     */
    private var currentPhotoPath: String? = null
    /**
     * Voucher photo from the camera or the gallery. finishShopping scales and encodes it only when
     * it is non-null.
     */
    private var credivaleBitmap: Bitmap? = null
    /**
     * Base64 JPEG of the voucher photo written by compressImage. It stays empty when no photo was
     * taken.
     */
    var base64Vale = ""

    /**
     * Tax data state. onTaxDataClick sets taxDataSelected, the spinner sets usoCFDISelected, and
     * declining billing in requestBill clears both.
     */
    val taxDataAdapter = TaxDataAdapter()
    var usoCFDIList = ArrayList<CFDI>()
    var taxDataSelected:TaxData? = null
    var usoCFDISelected:CFDI? = null
    private val NEW_TAX_DATA = 3005


    /**
     * Last create-order response, passed to the purchase analytics event.
     */
    lateinit var responseCreateOrderResponse:CreateOrderResponse

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_confirm_shopping)

        setToolbar()

        // The session is initialised before its analytics id is read.
        session.init(this)
        mFirebaseAnalytics.init(this, session.getAnalyticsId(), "Checkout_confirmShopping")

        findViewById<RecyclerView>(R.id.rvShoppingCart).visibility = View.VISIBLE

        // The extras are required. "paramsAddress", "paramsPaymentMethod" and "crediVale" must
        // hold JSON objects, because they are parsed without a fallback here and in bindData.
        intent.extras!!.apply {
            paramsAddress = this.getString("paramsAddress").toString()
            paramsPaymentMethod = this.getString("paramsPaymentMethod").toString()
            crediVale = this.getString("crediVale").toString()
            selectedCard = Gson().fromJson(this.getString("selectedCard"),CardResponse::class.java)
        }

        // The address is parsed before the service is built, because the service needs the address
        // "zip".
        objectAddress = JSONObject(paramsAddress)

        // The service bound to this zip is used for checkout, coupon, cart and order calls.
        // getAuthInfo and continueBilling build their own client without a zip.
        retrofitClient = RetrofitClient.buildService(
            AdminServices::class.java, this,
            objectAddress.getString("zip").toString()
        )

        // openpay must be assigned before getDeviceID reads it. getOpenPay() must return non-null,
        // or the !! throws and onCreate fails.
        openpay = OpenPayApp().apply {
            OpenPayApp()
        }.run{
            getOpenPay()!!
        }

        getDeviceID()

        // getAuthInfo and the first getCheckoutInfo run as separate coroutines and may finish in
        // either order. Each one redraws the blue points with whatever the other has loaded so
        // far.
        GlobalScope.launch(Dispatchers.Main) {
            getAuthInfo()
        }

        // Parses the payment method and voucher and fills the address and payment labels before
        // any checkout response arrives.
        bindData()

        // Marks the attempt as new, so that a response without a coupon shows the "invalid coupon"
        // message. Empty input only shows a message.
        findViewById<Button>(R.id.tvApplyDiscount)?.setOnClickListener {
            newCoupon = true

            val coupon = findViewById<EditText>(R.id.tvCoupon).text.toString().trim()

            if (coupon.isEmpty()){

                Snackbar.make(findViewById(android.R.id.content),
                    getString(R.string.emptyCoupon), Snackbar.LENGTH_SHORT).show()
            } else {
                newCoupon = true

                GlobalScope.launch(Dispatchers.Main) {
                    validateDiscountCode()

                }
            }
        }

        // First checkout load, without a coupon.
        GlobalScope.launch(Dispatchers.Main) {
            getCheckoutInfo("")
        }

        findViewById<Button>(R.id.btnAplyBluePoints).setOnClickListener {
            validateBalanceBluePonints("add")
        }

        findViewById<Button>(R.id.btnDeleteBluePoints).setOnClickListener {
            validateBalanceBluePonints("delete")
        }

        findViewById<Button>(R.id.imgDeleteCoupon)?.setOnClickListener {
            deleteCoupon()
        }

        findViewById<Button>(R.id.btnUploadCredivale).setOnClickListener {
            showBottomSheetDialog()
        }

        // The three buttons are disabled to block repeat taps while an order is in progress. They
        // are enabled again by onResume, by the failure paths of finishShopping, or by
        // requestBill.
        findViewById<Button>(R.id.goToPay)?.setOnClickListener {
            findViewById<Button>(R.id.imgDeleteCoupon)?.isEnabled = false
            findViewById<Button>(R.id.tvApplyDiscount)?.isEnabled = false
            findViewById<Button>(R.id.goToPay)?.isEnabled = false

            // A physical voucher needs a photo. Here only goToPay is enabled again, and the coupon
            // buttons stay disabled until onResume.
            if (isValeFisico && credivaleBitmap == null)
            {
                Snackbar.make(findViewById(android.R.id.content),
                    "Es necesario capturar imagen de Credivale", Snackbar.LENGTH_SHORT).show()

                findViewById<Button>(R.id.goToPay)?.isEnabled = true
            } else {
                GlobalScope.launch(Dispatchers.Main){
                    paymentMethodSelected()
                }
            }
        }

        // Builds the privacy notice from five string resources, alternating gray and accent spans,
        // with a space after each part except the last.
        val text = TextUtils.concat(
            Utilities().generateSpannableGray(this,getString(R.string.noticePrivacyOne) + " "),
            Utilities().generateSpannableAccent(this,getString(R.string.noticePrivacyTwo) +" "),
            Utilities().generateSpannableGray(this,getString(R.string.noticePrivacyThree) + " "),
            Utilities().generateSpannableAccent(this,getString(R.string.noticePrivacyFour) + " "),
            Utilities().generateSpannableGray(this,getString(R.string.noticePrivacyFive)),
        )

        findViewById<TextView>(R.id.tvPrivacyLabel).text = text
    }

    @SuppressLint("SetTextI18n")
    private fun validateBalanceBluePonints(action: String){
        // With "add", an empty field counts as 0.0, and text that is not a number returns from the
        // method with nothing changed. Any other action clears the field and uses 0.0.
        // pointsToExchange takes the new value before it is validated, so a rejected amount is
        // still sent by the next checkout request.
        pointsToExchange = if (action == "add"){
            findViewById<EditText>(R.id.etBluePointsExchange).text.toString().let {
                if(it.isEmpty()){
                    0.0
                } else {
                    it.toDoubleOrNull() ?: return
                }
            }

        } else {
            findViewById<EditText>(R.id.etBluePointsExchange).setText("")
            0.0
        }

        // Requires checkout to be set already; without user info or blue points no points are
        // taken. Points may not exceed the wallet balance or the cash total. For example, with a
        // balance of 500 and a total of 300, entering 400 gives the second message.
        val validation = if (pointsToExchange > 0.0 && (!::authResponse.isInitialized || authResponse.bluePoints?.let { pointsToExchange > it.balance } != false)){
            "No cuentas con esos puntos en tu monedero."
        } else if (pointsToExchange > checkout.cashPrices!!.total) {
            "La cantidad de puntos no debe ser mayor al total de la compra."
        } else { "" }

        // Reloads with the current coupon text, so the coupon and the points are applied together.
        if (validation.isEmpty()) {
            val coupon = findViewById<EditText>(R.id.tvCoupon).text.toString().trim()
            GlobalScope.launch(Dispatchers.Main) {
                getCheckoutInfo(coupon)
            }
        } else {
            Snackbar.make(findViewById(android.R.id.content), validation, Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * Asks the server whether the phone number is validated. Any exception counts as false.
     */
    private suspend fun checkCellphone():Boolean {
        return try {
           retrofitClient.checkCellphone().await().validated
        } catch (e:Exception){
            e.printStackTrace()
            false
        }
    }

    @SuppressLint("SetTextI18n")
    private fun bindData(){
        // The voucher JSON is parsed for every payment method, not only for id 2.
        objectPaymentMethod = JSONObject(paramsPaymentMethod)
        objectCrediVale = JSONObject(crediVale)

        // The address zip is stored in the session.
        session.setZipCode(objectAddress.getString("zip").toString())

        // Missing keys make the whole label empty through the catch. exteriorNumber here holds the
        // interior suffix: interiorNumber "4B" gives " (4B)". An empty name leaves out the
        // beneficiary line.
        findViewById<TextView>(R.id.tvAddress).text = try {

            val exteriorNumber = if (objectAddress.getString("interiorNumber").toString().isEmpty()){
                ""
            } else {
                " (" + objectAddress.getString("interiorNumber") + ")"
            }

            val beneficiaryName = if(objectAddress.getString("name").toString().isEmpty()){
                ""
            } else {
                objectAddress.getString("name") + "\n"
            }

            TextUtils.concat(
                beneficiaryName,
                objectAddress.getString("street") + " #" + objectAddress.getString("exteriorNumber") + exteriorNumber,
                "\n",
                objectAddress.getString("locationtype") + " " + objectAddress.getString("location"),
                "\n",
                objectAddress.getString("municipality") + ", " + objectAddress.getString("state") + "\n",
                "C.P. " + objectAddress.getString("zip")
            )

        }catch (ex:Exception){
            ""
        }

        // Built outside the try, so a missing key here throws out of bindData. Street "Reforma",
        // exteriorNumber "10" and interiorNumber "2" give "Reforma # 10 int 2".
        val int = if (objectAddress.getString("interiorNumber").toString().isEmpty() ) "" else " int "+objectAddress.getString("interiorNumber")
        addressFirstLine = objectAddress.getString("street") +
                " # " + objectAddress.getString("exteriorNumber") + int
        addressSecondLine = objectAddress.getString("location") + " " + objectAddress.getString("zip")
        addressThirdLine = objectAddress.getString("municipality") + ", " + objectAddress.getString("state")

        findViewById<TextView>(R.id.tvPaymentMethodName).text = objectPaymentMethod.getString("name").toString()
        paymentMethodId = objectPaymentMethod.getInt("id")

        // The voucher folio decides on physical or electronic only for payment method 2. Otherwise
        // isValeFisico stays false.
        if (paymentMethodId == 2) {
            isValeFisico = !Utilities().isCredivaleElectronico(objectCrediVale.getString("folio"))

            findViewById<LinearLayout>(R.id.containerCrediValeFisico)?.visibility = if (isValeFisico) View.VISIBLE else View.GONE
        }

        // Ids 1 and 5 share the same icon. Any other id leaves the layout's default image.
        when(objectPaymentMethod.getInt("id")){
            1 -> findViewById<ImageView>(R.id.imgPaymentMethod).setImageResource(R.drawable.ic_visa)
            2 -> findViewById<ImageView>(R.id.imgPaymentMethod).setImageResource(R.drawable.ic_logo_credivale_small)
            3 -> findViewById<ImageView>(R.id.imgPaymentMethod).setImageResource(R.mipmap.ic_logo_oxxo)
            4 -> findViewById<ImageView>(R.id.imgPaymentMethod).setImageResource(R.drawable.ic_paypal)
            5 -> findViewById<ImageView>(R.id.imgPaymentMethod).setImageResource(R.drawable.ic_visa)
        }
    }

    private fun setToolbar(){
        setSupportActionBar(findViewById(R.id.main_toolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_back)
            title = "Checkout"
        }
    }

    @SuppressLint("SetTextI18n")
    private fun deleteCoupon(){

        findViewById<RelativeLayout>(R.id.cointainerCouponDiscount).visibility = View.GONE

        findViewById<RelativeLayout>(R.id.containerLastPrice).visibility = View.GONE

        findViewById<Button>(R.id.imgDeleteCoupon).visibility = View.GONE

        findViewById<EditText>(R.id.tvCoupon).isEnabled = true
        percentDiscountCoupon = 0F
        findViewById<EditText>(R.id.tvCoupon).setText("")

        GlobalScope.launch(Dispatchers.Main) {
            getCheckoutInfo("")
        }
    }

    /**
     * Checks the code with the server first and applies it only when it is validated.
     */
    private suspend fun validateDiscountCode() {
        findViewById<ProgressBar>(R.id.progressbar)?.visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.progressbar)?.bringToFront()
        try {
            val coupon = findViewById<EditText>(R.id.tvCoupon).text.toString().trim()

            if (coupon.isEmpty()){

                Snackbar.make(findViewById(android.R.id.content),
                    getString(R.string.emptyCoupon), Snackbar.LENGTH_SHORT).show()
            } else {
                val response = retrofitClient.validateDiscountCode(coupon).await()

                if (response.validated) {

                    // The reload runs in its own coroutine, so the progress bar is hidden at the
                    // end of this method while getCheckoutInfo may show it again.
                    GlobalScope.launch(Dispatchers.Main) {
                        getCheckoutInfo(coupon)
                    }

                    findViewById<Button>(R.id.tvApplyDiscount).visibility = View.GONE

                } else {
                    Snackbar.make(findViewById(android.R.id.content),
                        getString(R.string.invalidateCoupon), Snackbar.LENGTH_SHORT).show()
                }
            }

        } catch (ex: Exception) {
            findViewById<ProgressBar>(R.id.progressbar)?.visibility = View.GONE
            Snackbar.make(findViewById(android.R.id.content),
                getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
            ex.printStackTrace()
        }

        findViewById<ProgressBar>(R.id.progressbar)?.visibility = View.GONE
    }

    @SuppressLint("SimpleDateFormat")
    suspend fun finishShopping() {
        findViewById<ProgressBar>(R.id.progressbar)?.visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.progressbar)?.bringToFront()
        try{

            // Rebuilt from the address JSON. Every key must be present, or a JSONException reaches
            // the generic catch below and the pay button is enabled again.
            val addressTemp = AddressResponse(
                objectAddress.getInt("id"),
                objectAddress.getInt("userId"),
                objectAddress.getString("reference"),
                objectAddress.getInt("instanceId"),
                objectAddress.getInt("addressId"),
                objectAddress.getString("zip"),
                objectAddress.getString("betweenStreets"),
                objectAddress.getString("state"),
                objectAddress.getString("municipality"),
                objectAddress.getString("location"),
                objectAddress.getString("locationCode"),
                objectAddress.getString("locationtype"),
                objectAddress.getString("street"),
                objectAddress.getString("exteriorNumber"),
                objectAddress.getString("interiorNumber"),
                objectAddress.getString("name"),
                objectAddress.getString("lastName"),
                objectAddress.getString("phone"),
                objectAddress.getString("alias"),
                objectAddress.getBoolean("favorite")
            )

            // The last argument is passed as true.
            val paymentMethodTemp = PaymentMethodsResponse(
                objectPaymentMethod.getInt("id"),
                objectPaymentMethod.getString("name"),
                objectPaymentMethod.getString("description"),
                objectPaymentMethod.getInt("status"),
                true
            )

            // Only a present photo is scaled and encoded. Without one, base64Vale keeps its
            // current value.
            if (credivaleBitmap != null){
                scaleBitmap()
            }

            // The file name uses the same "ixtetec_credivale_" timestamp pattern as
            // createImageFile, with type "jpg" and the instance uuid.
            val vale = DigitalVale(
                objectCrediVale.getBoolean("status"),
                objectCrediVale.getString("folio"),
                objectCrediVale.getString("ammount"),
                objectCrediVale.getString("INE"),
                base64Vale,
                "ixtetec_credivale_" + SimpleDateFormat("yyyyMMdd_HHmmss").format(Date()),
                "jpg",
                InstanceConfig().apply { init(this@ConfirmShoppingActivity) }.uuid
            )

            deviceFingerprintId = deviceFinger.info

            // Tax data is attached only when a usage entry was chosen. taxDataSelected may still
            // be null inside the request.
            val taxDataRequest = usoCFDISelected?.let {
                TaxDataOrderRequest(usoCFDISelected,taxDataSelected)
            }

            // The credit flag is true only for payment method 2. The order carries the same
            // pointsToExchange that the last checkout request used.
            val request = NewOrderRequest(
                (paymentMethodTemp.id == 2),
                addressTemp,
                checkout,
                null,
                paymentMethodTemp,
                vale,
                selectedCard,
                deviceFingerprintId,
                deviceIDOpenPay,
                null,
                pointsToExchange,
                1,
                null,
                false,
                taxDataRequest
            )

            val response = retrofitClient.createOrders(DataNewOrder(request)).await()

            responseCreateOrderResponse = response
            
            // created false shows the transaction error and enables the pay button again.
            if (response.created) {

                val additionalInfo = response.body ?: ""
                var responseOrder = JSONObject()

                // This JSON is the contract with the screens that receive "responseOrder".
                // totalPurchase is taken from prices, not creditPrices, for every method.
                responseOrder.apply {
                    put("created", response.created)
                    put("success", response.created)
                    globalPaymentMethodId = response.paymentWay
                    put("paymentWay", response.paymentWay)
                    put("order", response.order)
                    put("reference", response.reference)
                    put("barcode", response.barcode)
                    put("paypal", Gson().toJson(response.paypal))
                    put("totalItems", checkout.cart!!.totalProducts)
                    put("totalPurchase", checkout.prices!!.total.toFloat())
                    put("openPayURL", response.url)
                    put("ticketPaynet", response.ticket)
                    put("addressFirstLine",addressFirstLine)
                    put("addressSecondLine",addressSecondLine)
                    put("addressThirdLine",addressThirdLine)
                    put("body",additionalInfo)

                    // The "netpay" key is "ok" only when the response carries netpay data, and
                    // then its status and url are added.
                    if(response.netpay != null){
                        put("netpay","ok")
                        put("netpayStatus",response.netpay!!.status)
                        put("netpayURL",response.netpay!!.url)
                    } else {
                        put("netpay","")
                    }
                }

                // Takes the display name of the matching checkout payment method. The last match
                // wins, and it stays empty when none match.
                var paymentName = ""
                checkout.paymentMethods.forEach {
                    if(it.id == response.paymentWay){
                        paymentName = it.name
                    }
                }

                // Ways 1 and 4 always open BankConfirmActivity. Way 5 opens it only for netpay
                // status "REVIEW", and way 9 only when a url is present. Ways 2, 3 and 10 return
                // RESULT_OK at once. Only ways 2 and 3 log the purchase event. Any other value
                // leaves the activity open with the pay button still disabled.
                when (response.paymentWay) {
                    1 -> { // CARD
                        val checkoutIntent = Intent(this, BankConfirmActivity::class.java)
                        checkoutIntent.putExtra("responseOrder", responseOrder.toString())
                        startActivityForResult(checkoutIntent, WEBVIEW)
                    }
                    2 -> { // CREDIVALE
                        mFirebaseAnalytics.eventPurchase(this, session, responseCreateOrderResponse, checkout)
                        val intent = Intent()
                        intent.putExtra("responseOrder", responseOrder.toString())
                        setResult(RESULT_OK, intent)
                        finish()
                    }
                    3 ->{ // OXXO PAY
                        mFirebaseAnalytics.eventPurchase(this, session, responseCreateOrderResponse, checkout)
                        val intent = Intent()
                        intent.putExtra("responseOrder", responseOrder.toString())
                        setResult(RESULT_OK, intent)
                        finish()
                    }
                    4 ->{ // PAYPAL
                        val intent = Intent(this, BankConfirmActivity::class.java)
                        intent.putExtra("responseOrder", responseOrder.toString())
                        intent.putExtra("title", paymentName)
                        startActivityForResult(intent, WEBVIEW)
                    }
                    5 ->{ // NETPAY
                        if(response.netpay?.status == "REVIEW"){
                            val intent = Intent(this, BankConfirmActivity::class.java)
                            intent.putExtra("responseOrder", responseOrder.toString())
                            intent.putExtra("title", paymentName)
                            startActivityForResult(intent, WEBVIEW)
                        } else {
                            val intent = Intent()
                            intent.putExtra("responseOrder", responseOrder.toString())
                            setResult(RESULT_OK, intent)
                            finish()
                        }
                    }
                    9 -> {
                        if(response.url.isNullOrEmpty()){
                            val checkoutIntent = Intent()
                            checkoutIntent.putExtra("responseOrder", responseOrder.toString())
                            setResult(RESULT_OK, checkoutIntent)
                            finish()
                        } else {
                            val checkoutIntent = Intent(this, BankConfirmActivity::class.java)
                            checkoutIntent.putExtra("responseOrder", responseOrder.toString())
                            checkoutIntent.putExtra("title", paymentName)
                            startActivityForResult(checkoutIntent, WEBVIEW)
                        }
                    }
                    10 ->{
                        val intent = Intent()
                        intent.putExtra("responseOrder", responseOrder.toString())
                        setResult(RESULT_OK, intent)
                        finish()
                    }
                }
                findViewById<ProgressBar>(R.id.progressbar)?.visibility = View.GONE
            }else{
                findViewById<ProgressBar>(R.id.progressbar)?.visibility = View.GONE
                findViewById<Button>(R.id.goToPay)?.isEnabled = true
                Snackbar.make(findViewById(android.R.id.content),
                    getString(R.string.transactionError), Snackbar.LENGTH_SHORT).show()
            }

        }catch (e: HttpException) {
            val message = try {
                val errorBody = e.response()!!.errorBody()!!.string()
                val errorObject = JSONObject(errorBody).get("error").toString()
                val errorJSON = JSONObject(errorObject)
                errorJSON.getString("message")
            } catch (ex: Exception) {
                getString(R.string.transactionError)
            }

            findViewById<TextView>(R.id.tvErrorMessage)?.visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvErrorMessage)?.text = message

            // The message stays for 3 seconds. After that the progress bar and the message are
            // hidden and the pay button is enabled again.
            Handler().postDelayed({
                findViewById<ProgressBar>(R.id.progressbar)?.visibility = View.GONE
                findViewById<Button>(R.id.goToPay)?.isEnabled = true

                findViewById<TextView>(R.id.tvErrorMessage)?.visibility = View.GONE
            }, 3000)

        }catch (e: Exception) {
            findViewById<ProgressBar>(R.id.progressbar).visibility = View.GONE
            findViewById<Button>(R.id.goToPay).isEnabled = true
            Snackbar.make(	findViewById(android.R.id.content),
                getString(R.string.transactionError), Snackbar.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    /**
     * Action 3 removes the item and any other action sets it to quantity. The checkout is reloaded
     * only when the server confirms the change. Failures are only logged.
     */
    private suspend fun updateShoppingCart(itemShoppingCart: ProductsCart, quantity: Int, action: Int){
        try {
            // Requires the item's selection. A null selection throws, and the catch below only
            // logs it.
            val request = NewItemCartRequest(
                itemShoppingCart.code,
                itemShoppingCart.selection!!.article,
                itemShoppingCart.selection!!.size,
                quantity
            )

            if (action == 3) {

                val response = retrofitClient.deleteShoppingCart(DataNewItemCart(request)).await()

                if (response.removed) {
                    GlobalScope.launch(Dispatchers.Main) {
                        getCheckoutInfo("")
                    }
                }
            } else {
                val response = retrofitClient.updateShoppingCart(DataNewItemCart(request)).await()
                if (response.updated) {
                    GlobalScope.launch(Dispatchers.Main) {
                        getCheckoutInfo("")
                    }
                }
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Reports RESULT_CANCELED with an empty intent.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        setResult(RESULT_CANCELED, Intent())
        finish()
    }

    /**
     * Enables the buttons that the pay button disabled, for example after returning from
     * BankConfirmActivity.
     */
    override fun onResume() {
        super.onResume()
        findViewById<Button>(R.id.imgDeleteCoupon)?.isEnabled = true
        findViewById<Button>(R.id.tvApplyDiscount)?.isEnabled = true
        findViewById<Button>(R.id.goToPay)?.isEnabled = true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {

        android.R.id.home -> {
            setResult(RESULT_CANCELED, Intent())
            finish()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Option 1 decrements and never goes below 1. Option 2 increments up to the last
     * selectorQuantity value. Option 3 deletes, and option 4 opens the product detail and closes
     * this screen.
     */
    override fun onItemShoppingCartClick(itemShoppingCart: ProductsCart, option: Int) {
        when(option) {
            1 -> if (itemShoppingCart.changeQuantity) {
                if (itemShoppingCart.selection!!.quantity > 1) {
                    val quantity = itemShoppingCart.selection!!.quantity - 1
                    GlobalScope.launch(Dispatchers.Main) {
                        updateShoppingCart(itemShoppingCart, quantity, option)
                    }
                }
            } else {
                    Snackbar.make(
                        findViewById(android.R.id.content),
                        getString(R.string.quantityValidation), Snackbar.LENGTH_SHORT
                    ).show()
            }
            // The cap is the value of the last selector entry. With quantity 3 and a last value of
            // 3, the tap does nothing.
            2 -> if (itemShoppingCart.changeQuantity) {
                val validate = itemShoppingCart.selectorQuantity!![itemShoppingCart.selectorQuantity!!.size-1]
                if (itemShoppingCart.selection!!.quantity < validate.value) {
                    val quantity = itemShoppingCart.selection!!.quantity + 1
                    GlobalScope.launch(Dispatchers.Main) {
                        updateShoppingCart(itemShoppingCart, quantity, option)
                    }
                }
            } else {
                Snackbar.make(
                    findViewById(android.R.id.content),
                    getString(R.string.quantityValidation), Snackbar.LENGTH_SHORT
                ).show()
            }
            3 -> GlobalScope.launch(Dispatchers.Main) {
                updateShoppingCart(itemShoppingCart, 0, option)
            }
            4 -> {
                val intent = Intent(this, ProductDetailActivity::class.java)
                intent.putExtra("itemSKU", itemShoppingCart.code)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                finish()
            }
        }

        // Checked right after the update coroutine starts, so the count still reflects the list
        // before this click's change. An empty adapter cancels the screen.
        if (mAdapter.itemCount == 0) {
            setResult(RESULT_CANCELED, Intent())
            finish()
        }
    }

    @SuppressLint("SetTextI18n")
    suspend fun getCheckoutInfo(coupon_code:String?) {

        try {

            // The device fingerprint is set up for payment method 5 before each request. A failure
            // is ignored.
            if (paymentMethodId == 5){
                try {
                    deviceFinger.init(this@ConfirmShoppingActivity)
                }catch (e:Exception){
                }
            }

            findViewById<ProgressBar>(R.id.progressbar)?.visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressbar)?.bringToFront()

            // A null coupon is sent as "". Credit pricing is requested only for payment method 2.
            val request = CheckoutRequestCart(
                isCredit = (paymentMethodId == 2),
                coupon = coupon_code ?: "",
                bluepoints = pointsToExchange
            )

            // A null response only reveals the content, and `checkout` keeps its previous value.
            val response = retrofitClient.getCheckoutCart(DataCheckoutCart(request)).await() ?: return showCheckoutContent()
            checkout = response

            // The apply button reappears when no coupon was sent. With a coupon, an analytics
            // event is logged.
            if(coupon_code.isNullOrEmpty()){
                findViewById<Button>(R.id.tvApplyDiscount).visibility = View.VISIBLE
            } else {
                mFirebaseAnalytics.eventAddCoupon(this, session, checkout)
            }

            // Points above the cash total trigger clearBluePoints, which starts another reload
            // with 0.0. This call still renders the current response.
            if(pointsToExchange > checkout.cashPrices!!.total){
                clearBluePoints()
            }

            itemList.clear()
            itemList.addAll(response.cart!!.products)

            // With an empty cart, a message shows first. After 4 seconds the app goes back to
            // StartActivity and closes this task's activities, while this method keeps rendering.
            if(itemList.isEmpty()){
                Snackbar.make(findViewById(android.R.id.content), "Tu carrito está vacío. Te invitamos a seguir comprando.", Snackbar.LENGTH_SHORT).show()

                Handler().postDelayed({
                    val i = Intent(this@ConfirmShoppingActivity, StartActivity::class.java)
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    i.putExtra("goShopping", false)
                    startActivity(i)
                    finishAffinity()
                }, 4000)
            }

            // The adapter gets the new list on every load and the RecyclerView is set up again.
            mAdapter.ShoppingCartAdapter(itemList,this)

            findViewById<RecyclerView>(R.id.rvShoppingCart).apply {
                visibility = View.VISIBLE
                setHasFixedSize(true)
                layoutManager = LinearLayoutManager(this@ConfirmShoppingActivity)
                adapter = mAdapter
            }

            var sub_total: Float
            var totalDiscount: Float

            findViewById<TextView>(R.id.tvShippingName).text = response.shippingMethod!!.description

            // Method 2 shows creditPrices and every other method shows prices. The chosen subtotal
            // and discount feed the coupon labels below.
            if (paymentMethodId == 2){
                response.creditPrices!!.apply {
                    findViewById<TextView>(R.id.tvSubtotal).text = Utilities().numberFormat(subtotal)
                    findViewById<TextView>(R.id.tvTotalDiscount).text = Utilities().numberFormat(discount)
                    findViewById<TextView>(R.id.tvTotalAmmount).text = Utilities().numberFormat(total)

                    totalDiscount = discount
                    sub_total = subtotal

                    findViewById<TextView>(R.id.tvPagoCredivale).visibility = View.VISIBLE
                }
            } else {
                response.prices!!.apply {
                    findViewById<TextView>(R.id.tvSubtotal).text = Utilities().numberFormat(subtotal)
                    findViewById<TextView>(R.id.tvTotalDiscount).text = Utilities().numberFormat(discount)
                    findViewById<TextView>(R.id.tvTotalAmmount).text = Utilities().numberFormat(total)

                    totalDiscount = discount
                    sub_total = subtotal

                    findViewById<TextView>(R.id.tvPagoCredivale).visibility = View.GONE
                }
            }

            // The shipping label always uses prices, whatever the payment method. A cost of 0
            // shows "GRATIS".
            response.prices!!.apply {
                if (shippingCost > 0F) {
                    val shippingMethod = response.shippingMethod!!.name
                    findViewById<TextView>(R.id.tvShippingPrice).text = shippingMethod + " (" + Utilities().numberFormat(shippingCost) + ")"
                } else {
                    findViewById<TextView>(R.id.tvShippingPrice).text = "GRATIS"
                }
            }

            val header = getString(R.string.headerThreeConfirmShopping)
            // The header resource receives the product count as a string and is formatted with
            // Locale.ROOT.
            findViewById<TextView>(R.id.tvOrderResume).text = String.format(
                Locale.ROOT,
                header,
                "" + response.cart!!.totalProducts
            )

            // A coupon with an empty name leaves the coupon UI untouched.
            if (response.coupon != null) {
                existCoupon = true

                val respCoupon = response.coupon!!
                if (respCoupon.name.isNotEmpty()) {
                    findViewById<RelativeLayout>(R.id.cointainerCouponDiscount).visibility =
                        View.VISIBLE
                    findViewById<Button>(R.id.imgDeleteCoupon).visibility = View.VISIBLE
                    findViewById<EditText>(R.id.tvCoupon).isEnabled = false

                    percentDiscountCoupon = response.coupon!!.percentageDiscount.toFloat()

                    // "15.00" shows as "15" and "12.50" stays "12.50". A value without a dot
                    // throws here, and the catch below then skips the rest of the rendering.
                    val temp =
                        response.coupon!!.percentageDiscount.split(".")
                    val discountNumber =
                        if (temp[1] == "00") temp[0] else response.coupon!!.percentageDiscount

                    val span = TextUtils.concat(
                        Utilities().generateSpannableBlack(
                            this,
                            Utilities().numberFormat(totalDiscount) + " ("
                        ),
                        Utilities().generateSpannableSecondary(this, "$discountNumber%"),
                        Utilities().generateSpannableBlack(this, ")")
                    )
                    findViewById<TextView>(R.id.tvDiscountCoupon).text = span

                    // The subtotal before the discount is shown struck through.
                    findViewById<TextView>(R.id.tvLastPrice).text =
                        Utilities().numberFormat(sub_total)
                    findViewById<TextView>(R.id.tvLastPrice).paintFlags =
                        findViewById<TextView>(R.id.tvLastPrice).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG

                    Snackbar.make(
                        findViewById(android.R.id.content),
                        "Cupón de descuento válido.", Snackbar.LENGTH_SHORT
                    ).show()

                    findViewById<Button>(R.id.tvApplyDiscount).visibility = View.GONE
                }
            } else {

                // The invalid message appears only after a fresh apply attempt or when a coupon
                // had been present. In both cases the coupon UI is reset so a new code can be
                // entered.
                if (newCoupon || existCoupon) {
                    existCoupon = false
                    Snackbar.make(
                        findViewById(android.R.id.content),
                        "Cupón de descuento inválido.", Snackbar.LENGTH_SHORT
                    ).show()
                }

                findViewById<EditText>(R.id.tvCoupon).setText("")
                findViewById<RelativeLayout>(R.id.cointainerCouponDiscount).visibility = View.GONE
                findViewById<EditText>(R.id.tvCoupon).isEnabled = true
                findViewById<Button>(R.id.imgDeleteCoupon).visibility = View.GONE
                findViewById<Button>(R.id.tvApplyDiscount).visibility = View.VISIBLE
            }

            newCoupon = false

            findViewById<ProgressBar>(R.id.progressbar)?.visibility = View.GONE

            // The recharge row is shown when any product is a recharge. It is not hidden again on
            // later loads.
            response.cart!!.products.forEach {

                if (it.recharge) {

                    findViewById<RelativeLayout>(R.id.containerRecharge)?.visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvRechargePrice)?.text =
                        Utilities().numberFormat(if (paymentMethodId == 2) response.creditPrices!!.recharge else response.prices!!.recharge)
                }
            }

            // Runs last, and it is what reveals the content.
            showBluePoints(response)

        } catch (ex: Exception) {
            findViewById<ProgressBar>(R.id.progressbar)?.visibility = View.GONE
            ex.printStackTrace()
        }
    }

    /**
     * The summary stays hidden until this runs. Every exit of showBluePoints and a null checkout
     * response call it.
     */
    private fun showCheckoutContent() {
        findViewById<NestedScrollView>(R.id.nsvContent).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llContenConfirm).visibility = View.VISIBLE
    }

    @SuppressLint("SetTextI18n")
    private fun showBluePoints(response: CheckoutResponse) {

        try {

            // Without blue points data, only the content is revealed.
            if(response.bluePoints == null) return showCheckoutContent()

            // Payment method 2 always shows the "exchange false" container, so points cannot be
            // redeemed with it.
            if (paymentMethodId == 2) {
                findViewById<LinearLayout>(R.id.containerExchangeTrue).visibility = View.GONE
                findViewById<LinearLayout>(R.id.containerExchangeFalse).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.containerExchangeTrue).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.containerExchangeFalse).visibility = View.GONE
            }

            val bluePoints = response.bluePoints!!

            if (bluePoints.win > 0) {
                findViewById<LinearLayout>(R.id.containerBluePointsWins).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.containerBluePointsWins).visibility = View.GONE
            }

            // Points already applied lock the input field and swap the apply button for the delete
            // button.
            if (bluePoints.exchange > 0.0) {
                findViewById<RelativeLayout>(R.id.containerBluePointsExchange).visibility = View.VISIBLE
                findViewById<Button>(R.id.btnAplyBluePoints).visibility = View.GONE
                findViewById<Button>(R.id.btnDeleteBluePoints).visibility = View.VISIBLE

                val exchange = "- " + Utilities().numberFormat(bluePoints.exchange)
                findViewById<TextView>(R.id.tvBluePointsExchange).text =
                    Utilities().generateSpannableSecondaryStrike(this, exchange)
                findViewById<EditText>(R.id.etBluePointsExchange).isEnabled = false
            } else {
                findViewById<RelativeLayout>(R.id.containerBluePointsExchange).visibility = View.GONE
                findViewById<EditText>(R.id.etBluePointsExchange).isEnabled = true
                findViewById<Button>(R.id.btnAplyBluePoints).visibility = View.VISIBLE
                findViewById<Button>(R.id.btnDeleteBluePoints).visibility = View.GONE
            }

            findViewById<TextView>(R.id.tvBluePointsWins).text = "${bluePoints.win} puntos azules genera esta compra."

            // The conditions must be present when blue points are. When exchange is not allowed,
            // the server message and link are shown and the method returns early.
            val conditions = bluePoints.conditions!!

            if(!conditions.exchange){
                findViewById<LinearLayout>(R.id.containerExchangeTrue).visibility = View.GONE
                findViewById<LinearLayout>(R.id.containerExchangeFalse).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvMessageBluepointsConditions).text = conditions.message
                bluepointsURL = conditions.link
                return showCheckoutContent()
            }

            if (paymentMethodId == 2) {
                findViewById<LinearLayout>(R.id.containerExchangeTrue).visibility = View.GONE
                findViewById<LinearLayout>(R.id.containerExchangeFalse).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.containerExchangeTrue).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.containerExchangeFalse).visibility = View.GONE
            }

            // The balance is formatted as money and its currency sign removed. "1,234.00" becomes
            // "1,234", while "1,234.50" is kept. A balance not loaded yet, or no blue points id,
            // counts as 0.
            val balance = Utilities().numberFormat(bluepointsBalance.toFloatOrNull() ?: 0f).replace("$", "")
            // Only the part after the first dot is compared, for example "1,234.50" splits into
            // "1,234" and "50".
            val balanceParts = balance.split(".")

            // A balance with no dot has no second part. The catch then writes the raw balance into
            // tvPercentInfo.
            try {
                // Drop the decimals when they are zero
                if (balanceParts[1] != "0" && balanceParts[1] != "00") {
                    findViewById<TextView>(R.id.tvBluePointsBalance).text =
                        "Tienes $balance puntos en tu Monedero Azul ®."
                } else {
                    findViewById<TextView>(R.id.tvBluePointsBalance).text =
                        "Tienes ${balanceParts[0]} puntos en tu Monedero Azul ®."
                }
            } catch (e: Exception) {
                findViewById<TextView>(R.id.tvPercentInfo).text = "Tienes $bluepointsBalance puntos"
            }

        }catch (e:Exception){
            e.printStackTrace()
        }

        return showCheckoutContent()
    }

    /**
     * Drops points that exceed the total: the field is cleared, the points are set to 0.0, and the
     * checkout is reloaded with the current coupon text.
     */
    private fun clearBluePoints(){
        Snackbar.make(
            findViewById(android.R.id.content),
            "La cantidad de puntos no debe ser mayor al total de la compra.",
            Snackbar.LENGTH_SHORT
        ).show()

        findViewById<EditText>(R.id.etBluePointsExchange).setText("")
        pointsToExchange = 0.0

        GlobalScope.launch(Dispatchers.Main) {
            val coupon = findViewById<EditText>(R.id.tvCoupon).text.toString().trim()
            getCheckoutInfo(coupon)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A successful phone verification goes straight on to create the order.
        if (requestCode == CHECK_CELLPHONE) {

            if (resultCode == RESULT_OK) {
                GlobalScope.launch(Dispatchers.Main) {
                    finishShopping()
                }
            } else {
                Snackbar.make(
                    findViewById(android.R.id.content),
                    "No se pudo verificar su número de teéfono.", Snackbar.LENGTH_SHORT
                ).show()
            }
        } else if (requestCode == WEBVIEW) {
            // The returned JSON gets paymentWay overwritten with the value kept from the created
            // order and is then returned to the caller with RESULT_OK.
            if (resultCode == RESULT_OK) {

                val responseOrder = JSONObject(data?.getStringExtra("responseOrder"))
                responseOrder.put("paymentWay", globalPaymentMethodId)

                val checkoutIntent = Intent()
                checkoutIntent.putExtra("responseOrder", responseOrder.toString())
                setResult(RESULT_OK, checkoutIntent)
                finish()
            } else {
                Snackbar.make(
                    findViewById(android.R.id.content),
                    getString(R.string.transactionError), Snackbar.LENGTH_SHORT
                ).show()
            }
        } else if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {

            try {
                // Decodes the photo that the camera wrote to currentPhotoPath. If decoding gives
                // null, credivaleBitmap is null again.
                val file = File(currentPhotoPath)

                val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                val contentUri: Uri = Uri.fromFile(file)
                mediaScanIntent.data = contentUri
                this.sendBroadcast(mediaScanIntent)

                val myBitmap: Bitmap? = BitmapFactory.decodeFile(currentPhotoPath)

                credivaleBitmap = myBitmap

                findViewById<ImageView>(R.id.img_credivaleFisico).setImageBitmap(myBitmap)

            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }

        } else if (requestCode == REQUEST_GALLERY) {

            try {
                if (data != null) {

                    val filePath = data.data
                    val bmpImage = MediaStore.Images.Media.getBitmap(contentResolver, filePath)

                    findViewById<ImageView>(R.id.img_credivaleFisico).setImageBitmap(bmpImage)

                    credivaleBitmap = bmpImage
                } else {
                    Snackbar.make(
                        findViewById(android.R.id.content),
                        getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT
                    ).show()
                }
            } catch (ex: java.lang.Exception) {
                ex.printStackTrace()
            }

        } else if(requestCode == NEW_TAX_DATA){

            if(resultCode == RESULT_OK){
                GlobalScope.launch(Dispatchers.Main) {
                    continueBilling()
                }
            }
        }
    }

    /**
     * Set by getAuthInfo. validateBalanceBluePonints checks isInitialized before reading it.
     */
    lateinit var authResponse: LoginResponse
    /**
     * Loads the user profile with a client that has no zip. It stores the phone validation flag
     * and the blue points balance.
     */
    private suspend fun getAuthInfo() {

        try {

            val retrofitClient = RetrofitClient.buildService(AdminServices::class.java,this)

            val response = retrofitClient.getUserInfo().await()
            authResponse = response

            // The balance is kept only for accounts with a ixtetecUserId and blue points.
            // Otherwise it stays as initialised.
            if(!response.ixtetecUserId.isNullOrEmpty()) {
                if(response.bluePoints != null)
                    bluepointsBalance = response.bluePoints!!.balance.toString()
            }

            // The balance may arrive after the checkout, so the points section is redrawn when a
            // checkout is already loaded.
            if (::checkout.isInitialized) showBluePoints(checkout)

            validationCellphone = response.validationCellphone

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Assigned in onCreate before getDeviceID uses it.
     */
    lateinit var openpay: Openpay

    /**
     * Keeps the device collector id only when it is non-empty. Errors leave deviceIDOpenPay empty.
     */
    private fun getDeviceID() {

        try {
            val idTemp = openpay.deviceCollectorDefaultImpl.setup(this)
            if (!idTemp.isNullOrEmpty()) {
                deviceIDOpenPay = idTemp
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    @SuppressLint("InflateParams")
    private fun showBottomSheetDialog() {

        if (checkPermission()) {

            val view: View = layoutInflater.inflate(R.layout.bottom_sheet_options_pictures, null)
            val dialog = BottomSheetDialog(this)
            dialog.setContentView(view)

            view.findViewById<LinearLayout>(R.id.optionGallery).setOnClickListener {

                uploadFromGallery(REQUEST_GALLERY)
                dialog.dismiss()
            }

            view.findViewById<LinearLayout>(R.id.optionCamera).setOnClickListener {

                takePicture(REQUEST_CAMERA)
                dialog.dismiss()
            }

            dialog.show()

        } else {
            requestPermission(READ_STORAGE)
        }
    }

    /**
     * Picks an image from external media. The result arrives under the code passed in.
     */
    private fun uploadFromGallery(fromContainer: Int) {

        val intentGallery = Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )

        startActivityForResult(intentGallery, fromContainer)
    }

    /**
     * Runs only when an app can handle the capture intent. The photo is written to a FileProvider
     * uri for the file made by createImageFile, and the authority must match the app's declared
     * provider.
     */
    private fun takePicture(requestCode: Int) {

        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent.resolveActivity(packageManager) != null) {

            try {

                val photoURI: Uri = FileProvider.getUriForFile(
                    applicationContext,
                    "com.caldatra.fileprovider",
                    createImageFile()
                )

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)

                startActivityForResult(takePictureIntent, requestCode)

            } catch (ex: java.lang.Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * True only when camera, write storage and read storage are all granted.
     */
    private fun checkPermission(): Boolean {

        val resultCamera = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.CAMERA)

        val resultWriteStorage = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)

        val resultReadStorage = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_EXTERNAL_STORAGE)

        return resultCamera == PackageManager.PERMISSION_GRANTED &&
                resultWriteStorage == PackageManager.PERMISSION_GRANTED &&
                resultReadStorage == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermission(requesting_code: Int) {

        val permissions = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )

        requestPermissions(permissions, requesting_code)
    }

    /**
     * Checks only the first two results, camera and write storage in the order requested, and
     * ignores requestCode. showBottomSheetDialog then checks all three permissions again.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults:IntArray
    ) {

        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

            showBottomSheetDialog()

        } else {
            Snackbar.make(
                findViewById(android.R.id.content),
                "Es obligatorio aceptar los permisos de camara y galería.", Snackbar.LENGTH_SHORT
            ).show()
        }
    }

    @SuppressLint("SimpleDateFormat")
    @Throws(IOException::class)
    private fun createImageFile(): File {

        val imageFileName = "ixtetec_credivale_" + SimpleDateFormat("yyyyMMdd_HHmmss").format(
            Date()
        )
        val image = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",  /* suffix */
            getExternalFilesDir(Environment.DIRECTORY_PICTURES) /* directory */
        )

        val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        val contentUri: Uri = Uri.fromFile(image)
        mediaScanIntent.data = contentUri
        this.sendBroadcast(mediaScanIntent)

        currentPhotoPath = image.absolutePath
        return image
    }

    // Downscales the image to at most maxResolution pixels before encoding it
    private fun scaleBitmap(){

        val maxResolution = 1250000

        val width = credivaleBitmap!!.width
        val height = credivaleBitmap!!.height

        // A width of 2000 and a height of 1500 give 3,000,000 pixels. The scale is sqrt(1250000 /
        // 3000000) ≈ 0.6455, so the result is 1290 × 968 = 1,248,720 pixels.
        val res = width * height

        if (res <= maxResolution)
        {
            compressImage(credivaleBitmap!!)
        }
        else
        {
            val scale = Math.sqrt(maxResolution / res.toDouble())

            val scaleWidth = Math.floor(width * scale).toInt()
            val scaleHeight = Math.floor(height * scale).toInt()

            credivaleBitmap = Bitmap.createScaledBitmap(credivaleBitmap!!, scaleWidth, scaleHeight, true)

            compressImage(credivaleBitmap!!)
        }
    }

    /**
     * Encodes as JPEG at quality 90. Base64.DEFAULT inserts line breaks into the output string.
     */
    private fun compressImage(it:Bitmap){
        val baos = ByteArrayOutputStream()
        it.compress(Bitmap.CompressFormat.JPEG, 90, baos)
        val imageBytes = baos.toByteArray()
        base64Vale = Base64.encodeToString(imageBytes, Base64.DEFAULT)
    }

    /**
     * Asks whether to invoice. Yes opens tax data selection, and No clears both tax selections and
     * creates the order without them.
     */
    fun requestBill(){
        findViewById<Button>(R.id.goToPay)?.isEnabled = true

        var dialog: AlertDialog
        val builder = AlertDialog.Builder(this)

        val view = layoutInflater.inflate(R.layout.dialog_confirm_basic, null)

        builder.setView(view)

        val tvAction = view.findViewById<TextView>(R.id.tvAction)
        val tvQuestion = view.findViewById<TextView>(R.id.tvQuestion)
        val btnOk = view.findViewById<Button>(R.id.btnOk)
        val btnCancel = view.findViewById<Button>(R.id.btnCancel)

        dialog = builder.create()

        btnOk?.setOnClickListener{
            dialog.dismiss()
            GlobalScope.launch(Dispatchers.Main) {
                continueBilling()
            }
        }

        btnCancel?.setOnClickListener{
            dialog.dismiss()
            usoCFDISelected = null
            taxDataSelected = null

            GlobalScope.launch(Dispatchers.Main) {
                finishShopping()
            }
        }

        tvAction?.text = "¿ Desea facturar su pedido ?"
        tvQuestion?.text = "Solo podrá generar su factura al momento de la compra."

        btnOk?.text = "Si"
        btnCancel?.text = "No"

        dialog.show()

    }

    /**
     * Stores the usoCFDIList entry at the chosen position. The spinner items are built in the same
     * order as that list.
     */
    inner class SpinnerCFDIOnItemSelectedListener : Activity(), AdapterView.OnItemSelectedListener {

        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            usoCFDISelected = usoCFDIList[position]
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }
    }

    /**
     * Loads saved billing data. With entries, it shows a selection dialog whose OK needs a chosen
     * taxDataSelected before creating the order. Without entries, it opens TaxDataActivity, and
     * its RESULT_OK calls this method again.
     */
    suspend fun continueBilling(){
        try {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressBar)?.bringToFront()

            val response = RetrofitClient.buildService(AdminServices::class.java, this).getTaxDataInfo().await()
            val resultN = response?.bills

            if(!resultN.isNullOrEmpty()){
                taxDataAdapter.TaxDataAdapter(response!!.bills,"shopping",this)

                var dialog: AlertDialog?
                val builder = AlertDialog.Builder(this)

                val view = layoutInflater.inflate(R.layout.dialog_select_taxdata, null)

                builder.setView(view)

                val btnCancel = view.findViewById<Button>(R.id.btnCancel)
                val btnOk = view.findViewById<Button>(R.id.btnOk)
                val rvTaxData = view.findViewById<RecyclerView>(R.id.rvTaxtDataUser)
                val tvAddTaxData = view.findViewById<TextView>(R.id.tvLinkAddTaxData)
                val spnCFDI = view.findViewById<Spinner>(R.id.spnCFDI)

                // Each selection sets usoCFDISelected from usoCFDIList by position.
                spnCFDI.onItemSelectedListener = SpinnerCFDIOnItemSelectedListener()


                rvTaxData.apply {
                    setHasFixedSize(true)
                    layoutManager = LinearLayoutManager(this@ConfirmShoppingActivity)
                    adapter = taxDataAdapter
                }

                dialog = builder.create()

                btnOk.setOnClickListener {

                    if (taxDataSelected != null) {
                        GlobalScope.launch(Dispatchers.Main) {
                            finishShopping()
                        }

                        dialog?.dismiss()
                    } else {
                        Snackbar.make(
                            findViewById(android.R.id.content),
                            "Debe seleccionar datos para la facturación", Snackbar.LENGTH_SHORT
                        ).show()
                    }
                }

                // Adding data closes the dialog. The NEW_TAX_DATA result reopens it.
                tvAddTaxData.setOnClickListener {
                    val intent = Intent(this, TaxDataActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.putExtra("action", "newData")
                    startActivityForResult(intent,NEW_TAX_DATA)
                    dialog?.dismiss()
                }

                btnCancel.setOnClickListener {
                    dialog?.dismiss()
                }

                dialog?.show()

                // The spinner is filled after the dialog is shown, with descriptions in the same
                // order as usoCFDIList.
                val spinnerCfdistring = ArrayList<String>()
                response.usoCFDI.forEach { cfdi ->
                    spinnerCfdistring.add(cfdi.description)
                }

                usoCFDIList = response.usoCFDI

                val adapterCfdi = ArrayAdapter(applicationContext, android.R.layout.simple_spinner_item, spinnerCfdistring)
                adapterCfdi.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                spnCFDI.adapter = adapterCfdi

                // The first usage entry is preselected, so usoCFDISelected is set even if the
                // spinner never fires.
                if(response.usoCFDI.isNotEmpty()){
                    usoCFDISelected = usoCFDIList[0]
                    spnCFDI.setSelection(0)
                }

            } else {
                val intent = Intent(this, TaxDataActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtra("action", "newData")
                startActivityForResult(intent,NEW_TAX_DATA)
            }

            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE

        } catch (e: Exception) {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            e.printStackTrace()
        }
    }


    /**
     * Only option 3 is handled. It marks the row as selected in the adapter and keeps it for the
     * order.
     */
    override fun onTaxDataClick(taxData: TaxData, option: Int) {
        when(option){

            3 -> {
                taxDataAdapter.setSelected(taxData)
                taxDataSelected = taxData
            }
        }
    }
}
