/*
 * Runs a one-product checkout. It reads the product from the launching intent, loads the user's
 * Blue Points balance, saved addresses and a server-priced checkout, and redraws prices, payment
 * methods, cards, coupon and points after the choices that change them. The fields
 * shippingMethodSelected, paymentMethodSelected, coupon, pointsToExchange and isCredit feed every
 * CheckoutRequest, so a control first changes a field and then relaunches getCheckoutInfo in a
 * main-thread coroutine. Click & collect loads branch stock and draws store markers on the map,
 * while home delivery asks the server whether express delivery reaches the address zip. Confirming
 * validates the form, may collect tax data, checks the phone and may confirm the address on a map;
 * finishShopping then creates the order and routes to a bank confirmation or thank-you screen
 * according to the returned payment way.
 */
package com.caldatra.Activities.Checkout

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.ixtetec.Adapters.TaxDataAdapter
import com.ixtetec.Interfaces.OnTaxDataClick
import com.ixtetec.OpenPay.OpenPayApp
import com.ixtetec.Utils.DeviceFinger
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Network.AddressResponse
import com.caldatra.Network.AdminServices
import com.caldatra.Network.BranchStockResponse
import com.caldatra.Network.BranchZones
import com.caldatra.Network.CFDI
import com.caldatra.Network.CardResponse
import com.caldatra.Network.CheckoutResponse
import com.caldatra.Network.PaymentMethodsResponse
import com.caldatra.Network.ProductRequest
import com.caldatra.Network.RetrofitClient
import com.caldatra.Network.TaxData
import com.caldatra.Network.ZonesStores
import com.caldatra.R
import com.caldatra.Utils.Session
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import mx.openpay.android.Openpay
import android.content.Intent
import android.widget.AdapterView
import android.widget.Button
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import com.caldatra.Activities.AccountOptions.Address.AddAddressActivity
import com.caldatra.Activities.AccountOptions.Cards.AddCardActivity
import com.caldatra.Activities.AccountOptions.Us.WebViewActivity
import com.google.android.material.textfield.TextInputEditText
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import com.caldatra.Utils.Utilities
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.DelicateCoroutinesApi
import android.content.Context
import android.graphics.Canvas
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import java.util.Locale
import android.net.Uri
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.text.TextUtils
import androidx.core.widget.NestedScrollView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.caldatra.Network.CheckoutRequest
import com.caldatra.Network.DataCheckout
import android.util.Base64
import com.caldatra.Network.DataEditAddressLatLng
import com.caldatra.Network.DataLocationsProducts
import com.caldatra.Network.EditAddressLatLngRequest
import com.caldatra.Network.LocationsProductsRequest
import com.caldatra.Network.ProductLocationRequest
import com.caldatra.Network.StockRequest
import com.caldatra.Network.ValidateCredivale
import com.caldatra.Network.ValidateCredivaleRequest
import java.io.ByteArrayOutputStream
import android.app.Activity
import android.os.Handler
import android.view.MenuItem
import com.caldatra.Activities.ConfirmShopping.BankConfirmActivity
import com.caldatra.Activities.Shopping.ReDesign.ThankYouPageDesign
import com.caldatra.Network.DataNewOrder
import com.caldatra.Network.DigitalVale
import com.caldatra.Network.NewOrderRequest
import com.caldatra.Network.TaxDataOrderRequest
import com.caldatra.Utils.InstanceConfig
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject
import retrofit2.HttpException
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File
import java.io.IOException
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixtetec.Activities.AccountOptions.BillingData.TaxDataActivity
import com.ixtetec.Activities.ConfirmShopping.ConfirmAddressMap
import com.caldatra.Activities.OnBoarding.CheckYourCellphoneActivity
import com.caldatra.Network.TaxDataResponse

// Quick checkout screen for buying a single product directly.
class QuickShoppingActivity : AppCompatActivity(), OnMapReadyCallback, OnTaxDataClick {

    /**
     * Service used for most calls. getAddressInfo rebuilds it with the zip of the favorite
     * address, so later calls through this field carry that zip. getBluePointsInfo,
     * validateCredivale, updateAddress and continueBilling build a fresh service instead.
     */
    lateinit var retrofitClient: AdminServices

    /**
     * Request codes for startActivityForResult. onActivityResult tells the returning screen apart
     * only by these values together with REQUEST_CAMERA, REQUEST_GALLERY and NEW_TAX_DATA, so all
     * of them must stay distinct.
     */
    private val NEW_ADDRESS = 100
    private val NEW_CARD = 200
    private val WEBVIEW = 300
    var CHECK_CELLPHONE = 400
    private val HOME_DELIVERY = 500
    /**
     * Set when AddCardActivity returns OK. The next getCheckoutInfo clears it and moves the card
     * spinner to its last entry.
     */
    private var newCard: Boolean = false
    var existCoupon: Boolean = false
    private var clickAndCollect: Boolean = false
    /**
     * Session name from the Openpay device collector, filled by getDeviceID and sent with the
     * order. It stays empty when setup returns nothing or throws.
     */
    private var deviceIDOpenPay: String = ""
    /**
     * Blue Points applied to this purchase. 0.0 means none are applied, which makes
     * btnSetBluePoints validate and apply the typed amount; any other value makes the same button
     * remove them. The value goes into every CheckoutRequest and into the order.
     */
    private var pointsToExchange: Double = 0.0
    var selectedCard: CardResponse? = null
    /**
     * @type: 1 - Envío a domicilio tradicional.
     * @type: 3 - Click & Collect.
     * @type: 4 - Envío a domicilio express.
     * */
    internal var shippingMethodSelected: Int = 1
    private var productRestricted: Boolean = false

    /**
     * The single product being bought. onCreate builds it from intent extras, and it is sent
     * unchanged in every checkout, stock and order request.
     */
    private lateinit var itemCart: ProductRequest
    private var itemName: String = ""
    private var bluepointsBalance: String = ""
    /**
     * Applied coupon code; empty means no coupon. btnSetCoupon passes coupon.isEmpty() to
     * setCoupon, so the same button applies a code when none is set and removes it otherwise.
     */
    private var coupon: String = ""
    /**
     * Express delivery box, set at the start of configControls. setShippingMethodSelected,
     * locationsProducts and finishShopping read it to choose between methods 4 and 1.
     */
    private lateinit var cbDeliveryExpress: CheckBox

    var addressSelected: AddressResponse? = null

    /**
     * Payment way id of the created order. It is kept because the WEBVIEW branch of
     * onActivityResult adds it, together with ticketPaynet, to the JSON that BankConfirmActivity
     * returns before the thank-you screen opens.
     */
    private var globalPaymentMethodId: Int = 0
    private var paymentMethodSelected: PaymentMethodsResponse? = null

    /**
     * Tax data and CFDI use picked in the billing dialog. The No button of requestBill clears
     * both, and finishShopping sends a TaxDataOrderRequest only when usoCFDISelected is set.
     */
    var taxDataSelected: TaxData? = null
    var usoCFDISelected: CFDI? = null

    /**
     * Base64 text of the JPEG voucher image. compressImage writes it and finishShopping copies it
     * into DigitalVale; it stays empty when no image was captured.
     */
    var base64Vale: String = ""
    val taxDataAdapter = TaxDataAdapter()
    var usoCFDIList = ArrayList<CFDI>()

    private var mFirebaseAnalytics: AppFirebaseAnalytics = AppFirebaseAnalytics()
    private val session = Session()
    private var deviceFinger: DeviceFinger = DeviceFinger()

    private lateinit var openpay: Openpay

    /**
     * Voucher image from the camera or the gallery. onConfirmClick requires it for a physical
     * vale, and scaleBitmap replaces it with a smaller copy before it is encoded.
     */
    private var credivaleBitmap: Bitmap? = null
    private var currentPhotoPath: String? = null
    /**
     * True while Credivale is the selected payment method. It is sent as the credit flag of
     * CheckoutRequest.
     */
    private var isCredit: Boolean = false
    private var isValeFisico: Boolean = false

    lateinit var mMap: GoogleMap
    var municipalitySelected: BranchZones? = null
    var selectedStoreMap: ZonesStores? = null
    var stateSelected: BranchStockResponse? = null
    /**
     * Store picked for pickup. onConfirmClick requires it for method 3, option 2 of
     * setShippingMethodSelected clears it, and its code goes into the order.
     */
    var storeSelected: ZonesStores? = null
    /**
     * True until the first checkout has been drawn. getCheckoutInfo fills the product header and
     * the payment spinner only while it is true, and the payment spinner listener also clears it.
     */
    var firstEntry = true

    /**
     * Stock per state from getStock. The state spinner has a prompt at position 0, so spinner
     * position p matches stateList[p - 1]; the marker click listener selects index + 1 for the
     * same reason.
     */
    var stateList = ArrayList<BranchStockResponse>()
    var municipalityList = ArrayList<BranchZones>()
    var storesList = ArrayList<ZonesStores>()
    private var addressList: MutableList<String> = ArrayList()
    var address: MutableList<AddressResponse> = ArrayList()
    private var ticketPaynet: String = ""
    /**
     * userCards holds the card objects and cards their spinner labels in the same order, so a
     * spinner position indexes userCards directly. When there are no cards, cards gets one
     * placeholder line and userCards stays empty, which is why the card listener checks
     * userCards.size first.
     */
    private var userCards: MutableList<CardResponse> = ArrayList()
    private var cards: MutableList<String> = ArrayList()
    /**
     * paymentMethodList holds the spinner labels and paymentMethod the matching objects. The
     * payment spinner listener reads paymentMethod[position].
     */
    private var paymentMethodList: MutableList<String> = ArrayList()
    private var paymentMethod: MutableList<PaymentMethodsResponse> = ArrayList()

    // id metodo de pago
    // Payment method ids
    private val BBVA = 1
    private val CREDIVALE = 2
    private val OXXO = 3
    private val PAYPAL = 4
    private val NETPAY = 5
    private val OPENPAY = 9
    private val PAYNET = 10

    /**
     * Last checkout returned by the server. validateRestricted, locationsProducts and
     * validateBalanceBluePoints read it; before the first response arrives the lateinit access
     * throws inside their own try blocks.
     */
    private lateinit var checkout: CheckoutResponse
    /**
     * Request code for the new tax data form; its OK result relaunches continueBilling.
     */
    private val NEW_TAX_DATA = 3005

    /**
     * The coroutines launched below are dispatched to the main thread and run after onCreate
     * returns. Because of that, configControls has already set cbDeliveryExpress and the spinner
     * listeners by the time getAddressInfo fills the address spinner. The extras bundle is read
     * with !!, so a missing bundle throws here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quick_shopping)
        setToolbar()

        retrofitClient = RetrofitClient.buildService(AdminServices::class.java, this)
        session.init(this)

        // The MapView needs its own onCreate before getMapAsync. onMapReady then stores mMap,
        // which addStoreMarker draws on.
        findViewById<MapView>(R.id.mapView)?.onCreate(null)
        findViewById<MapView>(R.id.mapView)?.getMapAsync(this)

        mFirebaseAnalytics.init(this, session.getAnalyticsId(), "fast_shopping")
        productRestricted = intent.extras?.getBoolean("productRestricted") ?: false
        // With clickcollect set, the screen opens on store pickup (method 3), and
        // selectClickCollect below starts the stock load.
        clickAndCollect = intent.extras?.getBoolean("clickcollect") ?: false
        if(clickAndCollect)
            shippingMethodSelected = 3

        // getOpenPay()!! throws if OpenPayApp produced no instance. getDeviceID, called next,
        // needs openpay to be set.
        val _openpay = OpenPayApp()
        _openpay.OpenPayApp()
        openpay = _openpay.getOpenPay()!!

        getDeviceID()

        // Sku, article, size and quantity come from the extras. getString on an absent key gives
        // null, which toString turns into the text "null".
        itemCart = ProductRequest(intent.extras!!.getString("itemSKU").toString(),
                                  intent.extras!!.getString("selectedArticle").toString(),
                                  intent.extras!!.getFloat("itemSize"),
                                  intent.extras!!.getInt("itemQuantity"))
        itemName = intent.extras!!.getString("itemName").toString()

        // The two loads run independently. getAddressInfo ends by calling getCheckoutInfo, which
        // draws the first checkout.
        GlobalScope.launch(Dispatchers.Main) { getBluePointsInfo() }
        GlobalScope.launch(Dispatchers.Main) { getAddressInfo() }

        if(clickAndCollect){
            findViewById<LinearLayout>(R.id.llPaymentMethodsContainer)?.visibility = View.VISIBLE
            selectClickCollect()
        }

        configControls()
    }

    /**
     * Codes for the camera and gallery results and for the storage permission request.
     */
    private val REQUEST_CAMERA = 2000
    private val REQUEST_GALLERY = 3000
    private val READ_STORAGE = 3001

    /**
     * Binds the checkout views to their listeners: address, card and payment
     * method spinners, shipping options, Blue Points, coupon and navigation.
     */
    private fun configControls(){
        cbDeliveryExpress = findViewById(R.id.cbDeliveryExpress)
        findViewById<Button>(R.id.btnUploadCredivale)
            .setOnClickListener { showBottomSheetDialog() }


        // Tapping the express row flips the box and switches between express (4) and standard (1)
        // home delivery before loadCheckoutInfo runs with the new value.
        findViewById<RelativeLayout>(R.id.rlDeliveryExpress)?.setOnClickListener {
            cbDeliveryExpress.isChecked = !cbDeliveryExpress.isChecked
            shippingMethodSelected = if(cbDeliveryExpress.isChecked){
                4
            }
            else 1
            GlobalScope.launch (Dispatchers.Main){
                loadCheckoutInfo()
            }
        }


        // Choosing an address clears the express box first. When the user has addresses, the
        // position passed to onAddressItemSelected matches the index in address, because both
        // lists are filled in the same loop.
        findViewById<Spinner>(R.id.spnAddress)?.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    try {
                        cbDeliveryExpress.isChecked = false
                        GlobalScope.launch(Dispatchers.Main) {
                            onAddressItemSelected(position)
                        }
                    }
                    catch (e: Exception){
                        e.printStackTrace()
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }

        // An exception here, such as a position past the end of userCards, is printed and leaves
        // selectedCard as it was.
        findViewById<Spinner>(R.id.spnCardsUser)?.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    try {
                        if (userCards.size > 0) {
                            selectedCard = userCards[position]
                        }
                    }
                    catch (e: Exception){
                        e.printStackTrace()
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }

        // Each selection sets paymentMethodSelected from the parallel paymentMethod list and shows
        // only the blocks for that method: Paynet, the two Credivale blocks, or the card list and
        // new-card link for NetPay and Openpay. Example: picking id 9 shows the card list and
        // hides the Paynet and Credivale blocks. Choosing Credivale also clears any Blue Points.
        findViewById<Spinner>(R.id.spnPaymentMethod)?.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    paymentMethodSelected = paymentMethod[position]
                    isCredit = paymentMethodSelected?.id == CREDIVALE

                    findViewById<LinearLayout>(R.id.llPaynetContainer)?.visibility =
                        if(paymentMethodSelected?.id == PAYNET) View.VISIBLE else View.GONE

                    findViewById<LinearLayout>(R.id.containerCrediVale)?.visibility =
                        if (paymentMethodSelected?.id == CREDIVALE) View.VISIBLE else View.GONE

                    findViewById<TextView>(R.id.tvPagoCredivale)?.visibility =
                        if(paymentMethodSelected?.id == CREDIVALE) View.VISIBLE else View.GONE

                    findViewById<LinearLayout>(R.id.llCardContainer)?.visibility =
                        if((paymentMethodSelected?.id == NETPAY) || (paymentMethodSelected?.id == OPENPAY)) View.VISIBLE else View.GONE

                    findViewById<TextView>(R.id.tvNewCard)?.visibility =
                        if((paymentMethodSelected?.id == NETPAY) || (paymentMethodSelected?.id == OPENPAY)) View.VISIBLE else View.GONE

                    //if is credit clear pb
                    if(isCredit){
                        clearBluePoints()
                    }

                    // The express check belongs to home delivery, and is skipped while firstEntry
                    // is true. It runs before the update in the same coroutine, so the checkout is
                    // built with the shipping method it picks.
                    val refresh = !firstEntry && findViewById<RadioButton>(R.id.rbHomeDelivery).isChecked
                    GlobalScope.launch(Dispatchers.Main) {
                        if (refresh) refreshLocationsProducts()
                        refreshCheckoutInfo()
                    }
                    firstEntry = false
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }

        // Tapping the product detail link closes this screen without setting a result.
        findViewById<TextView>(R.id.tvProductDetail)?.setOnClickListener{
            finish()
        }


        // Row taps pass options 1 and 2, which force a radio button. Radio taps pass 3 to 6 and
        // follow the button's own checked state. Only option 2 also resets the store choice.
        findViewById<RelativeLayout>(R.id.rlHomeDelivery)?.setOnClickListener{
            setShippingMethodSelected(1)
        }

        findViewById<RelativeLayout>(R.id.rlClickAndCollectContainer)?.setOnClickListener{
            setShippingMethodSelected(2)
        }
        findViewById<RadioButton>(R.id.rbHomeDelivery)?.setOnClickListener{
            if(findViewById<RadioButton>(R.id.rbHomeDelivery).isChecked){
                setShippingMethodSelected(3)
            }
            else setShippingMethodSelected(4)
        }

        findViewById<RadioButton>(R.id.rbClickAndCollect)?.setOnClickListener{
            if(findViewById<RadioButton>(R.id.rbClickAndCollect).isChecked){
                setShippingMethodSelected(5)
            }
            else setShippingMethodSelected(6)
        }

        // A pointsToExchange of 0.0 means nothing is applied yet, so the tap validates and applies
        // the typed amount; otherwise it removes the points.
        findViewById<Button>(R.id.btnSetBluePoints)?.setOnClickListener{
            if(pointsToExchange == 0.0){
                validateBalanceBluePoints("add")
            }
            else {
                validateBalanceBluePoints("delete")
            }
        }



        findViewById<TextView>(R.id.tvMessageBluepointsConditions)?.setOnClickListener {
            val myIntent = Intent(
                this,
                WebViewActivity::class.java
            )
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            myIntent.putExtra("title", "Monedero Azul ®")
            myIntent.putExtra("url","https://www.rewards-wallet.example")
            this.startActivity(myIntent)
        }

        // A saved address comes back as NEW_ADDRESS with RESULT_OK and reloads the address list.
        findViewById<TextView>(R.id.tvNewAddress)?.setOnClickListener {
            val myIntent = Intent(
                this,
                AddAddressActivity::class.java
            )
            myIntent.putExtra("action","newAddress")
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            this.startActivityForResult(myIntent, NEW_ADDRESS)
        }

        // The platform extra follows the selected payment method: "netpay" for id 5 and "openPay"
        // for anything else.
        findViewById<TextView>(R.id.tvNewCard)?.setOnClickListener {
            val myIntent = Intent(
                this,
                AddCardActivity::class.java
            )
            myIntent.putExtra("platform",if (paymentMethodSelected?.id == NETPAY) "netpay" else "openPay")
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            this.startActivityForResult(myIntent, NEW_CARD)
        }


        findViewById<Button>(R.id.btnValidateCredivale)?.setOnClickListener {
            GlobalScope.launch(Dispatchers.Main) {
                validateCredivaleStep()
            }
        }

        findViewById<Button>(R.id.btnSetCoupon)?.setOnClickListener {
            setCoupon(coupon.isEmpty())
        }

        findViewById<Button>(R.id.btnConfirm)?.setOnClickListener{
            onConfirmClick(it)
        }

        // Leaving the folio field reclassifies the vale as electronic or physical, which shows or
        // hides the image section.
        findViewById<TextInputEditText>(R.id.etFolioVale)?.setOnFocusChangeListener { view, b ->
            onCredivaleFocusChanged(view,b)
        }
    }

    /**
     * The confirm button is disabled at once so a second tap cannot start another purchase, and it
     * is re-enabled on every early return. Shipping method 0 is rejected, method 3 needs
     * storeSelected, and any other method needs addressSelected.
     */
    private fun onConfirmClick(view: View) {
        findViewById<Button>(R.id.btnConfirm)?.isEnabled = false
        when (shippingMethodSelected) {
            0 -> {
                findViewById<Button>(R.id.btnConfirm)?.isEnabled = true
                Snackbar.make(
                    findViewById(android.R.id.content),
                    "Debes seleccionar un método de entrega de tu producto",
                    Snackbar.LENGTH_SHORT
                ).show()
                return
            }
            3 -> {
                if (storeSelected == null) {
                    findViewById<Button>(R.id.btnConfirm)?.isEnabled = true
                    Snackbar.make(
                        findViewById(android.R.id.content),
                        "Debes seleccionar una tienda para recoger el producto",
                        Snackbar.LENGTH_SHORT
                    ).show()
                    return
                }
            }
            else -> {
                if (addressSelected == null) {
                    findViewById<Button>(R.id.btnConfirm)?.isEnabled = true
                    Snackbar.make(
                        findViewById(android.R.id.content),
                        "Es necesario ingresar un domicilio",
                        Snackbar.LENGTH_SHORT
                    ).show()
                    return
                }
            }
        }
        // Credivale needs a folio, a numeric amount and the ID digits, plus an image when the
        // folio is not electronic. NetPay needs a selected card. Other methods pass without extra
        // checks.
        when (paymentMethodSelected?.id) {
            CREDIVALE -> {
                val folio = findViewById<TextInputEditText>(R.id.etFolioVale)?.text.toString().trim()
                val amount = findViewById<TextInputEditText>(R.id.etAmountVale)?.text.toString().trim()
                if (folio.isEmpty() || !Utilities().isNumber(amount)) {
                    findViewById<Button>(R.id.btnConfirm)?.isEnabled = true
                    Snackbar.make(
                        findViewById(android.R.id.content),
                        "Debes ingresar los datos del CrediVale ®",
                        Snackbar.LENGTH_SHORT
                    ).show()
                    return
                }
                val folioINE = findViewById<TextInputEditText>(R.id.etFolioINE)?.text.toString().trim()
                if (folioINE.isEmpty()) {
                    findViewById<Button>(R.id.btnConfirm)?.isEnabled = true
                    Snackbar.make(
                        findViewById(android.R.id.content),
                        "Debes ingresar los últimos 4 dígitos del folio de tu credencial",
                        Snackbar.LENGTH_SHORT
                    ).show()
                    return
                }
                // Recomputed here, so a folio that was edited without the field losing focus is
                // still classified correctly before the image check.
                isValeFisico = !Utilities()
                    .isCredivaleElectronico(findViewById<TextInputEditText>(R.id.etFolioVale).text.toString().trim())

                if (isValeFisico) {
                    if (credivaleBitmap == null) {
                        findViewById<Button>(R.id.btnConfirm)?.isEnabled = true
                        Snackbar.make(findViewById(android.R.id.content), "Es necesario capturar imagen de Credivale", Snackbar.LENGTH_SHORT).show()
                        return
                    }
                }
            }
            NETPAY -> {
                if (selectedCard == null) {
                    findViewById<Button>(R.id.btnConfirm)?.isEnabled = true
                    Snackbar.make(findViewById(android.R.id.content), "Es necesario ingresar una tarjeta", Snackbar.LENGTH_SHORT).show()
                    return
                }
            }
        }
        // Credivale skips the invoice question and goes straight to the phone check; every other
        // method first asks whether to invoice.
        if (paymentMethodSelected?.id == CREDIVALE) continueShopping() else requestBill()
    }

    private fun onCredivaleFocusChanged(view: View, hasFocus: Boolean) {
        if (!hasFocus) {
            validateCredivaleType()
        }
    }

    /**
     * Shows the physical-vale image section only when isCredivaleElectronico rejects the folio,
     * and keeps isValeFisico in step with what is shown.
     */
    private fun validateCredivaleType() {
        if (Utilities().isCredivaleElectronico(findViewById<TextInputEditText>(R.id.etFolioVale).text.toString().trim())) {
            isValeFisico = false
            findViewById<LinearLayout>(R.id.containerCrediValeFisico).visibility = View.GONE
        } else {
            isValeFisico = true
            findViewById<LinearLayout>(R.id.containerCrediValeFisico).visibility = View.VISIBLE
        }
    }

    /**
     * Registers the Openpay device collector with this activity; its session name becomes
     * deviceIDOpenPay. Any failure is printed and the id stays empty.
     */
    private fun getDeviceID() {
        try {
            val deviceCollector = openpay.deviceCollectorDefaultImpl
            val nameSession = deviceCollector.setup(this@QuickShoppingActivity)

            if (!nameSession.isNullOrEmpty()) {
                deviceIDOpenPay = nameSession
            }

        }catch (e: Exception){
            e.printStackTrace()
        }

    }

    private fun setToolbar(){
        setSupportActionBar(findViewById<Toolbar>(R.id.main_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        supportActionBar?.title = "Confirmar compra"
    }

    /**
     * edit is true when no coupon is applied. Then an empty field shows a message and stops
     * without repricing, while a non-empty code is stored, the button turns to Quitar and the
     * field locks. With edit false the coupon is cleared and the field unlocked. Both successful
     * paths reprice through getCheckoutInfo.
     */
    @DelicateCoroutinesApi
    private fun setCoupon(edit: Boolean) {
        if (!edit) {
            coupon = ""
            findViewById<Button>(R.id.btnSetCoupon)?.text = "Aplicar"
            findViewById<EditText>(R.id.tvCoupon)?.isEnabled = true
            findViewById<EditText>(R.id.tvCoupon)?.setText("")
        } else if (edit) {
            val temp = findViewById<EditText>(R.id.tvCoupon).text.toString().trim()
            if (temp.isEmpty()) {
                Snackbar.make(findViewById(android.R.id.content), "Debes ingresar el código del cupón", Snackbar.LENGTH_SHORT).show()
                return
            }
            coupon = temp
            findViewById<Button>(R.id.btnSetCoupon)?.text = "Quitar"
            findViewById<EditText>(R.id.tvCoupon)?.isEnabled = false
        }
        GlobalScope.launch(Dispatchers.Main) {
            getCheckoutInfo()
        }
    }

    /**
     * Resets the points to 0.0, unlocks the field and reprices. It runs when Credivale is chosen,
     * when the user removes the points, and when the server total falls below the applied points.
     */
    @DelicateCoroutinesApi
    private fun clearBluePoints() {
        pointsToExchange = 0.0
        findViewById<Button>(R.id.btnSetBluePoints)?.text = "Aplicar"
        findViewById<EditText>(R.id.etBluePointsExchange)?.setText("")
        findViewById<EditText>(R.id.etBluePointsExchange)?.isEnabled = true
        GlobalScope.launch(Dispatchers.Main) {
            getCheckoutInfo()
        }
    }

    /**
     * Puts the screen into store-pickup mode without a checkout call of its own. Branch stock is
     * loaded only while stateList is still empty.
     */
    private fun selectClickCollect() {
        findViewById<RadioButton>(R.id.rbClickAndCollect)?.isChecked = true
        findViewById<RadioButton>(R.id.rbHomeDelivery)?.isChecked = false

        findViewById<RelativeLayout>(R.id.rlClickAndCollectContainer)?.visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llExpressDeliveryContainer)?.visibility = View.GONE
        findViewById<LinearLayout>(R.id.llSelectAddressContainer)?.visibility = View.GONE

        shippingMethodSelected = 3
        validateRestricted()

        if(stateList.isEmpty()) {
            GlobalScope.launch(Dispatchers.Main) {
                getStock()
            }
        }
    }

    /**
     * For a restricted product on standard home delivery (1), the payment spinner is moved to
     * Credivale and locked; for any other shipping method it is unlocked. position counts the
     * methods before Credivale, so methods with ids [5, 2] give 1. Before the first checkout the
     * lateinit access throws and the catch leaves the controls unchanged.
     */
    private fun validateRestricted() {
        try {

            if (checkout.cart!!.products[0].restricted) {
                findViewById<LinearLayout>(R.id.containerCrediVale)?.visibility = if (paymentMethodSelected?.id == CREDIVALE) View.VISIBLE else View.GONE

                if (shippingMethodSelected == 1) {
                    var position = 0
                    for (method in paymentMethod) {
                        if (method.id == CREDIVALE) {
                            paymentMethodSelected = method
                            break
                        }
                        position++
                    }
                    findViewById<Spinner>(R.id.spnPaymentMethod)?.isEnabled = false
                    findViewById<Spinner>(R.id.spnPaymentMethod)?.setSelection(position)
                } else {
                    findViewById<Spinner>(R.id.spnPaymentMethod)?.isEnabled = true
                }
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * option only decides which radio button ends up checked. The shipping method itself is then
     * derived from the radio buttons, addressSelected and the express box.
     */
    private fun setShippingMethodSelected(option: Int){
        when(option){
            1 -> {
                findViewById<RadioButton>(R.id.rbHomeDelivery).isChecked = true
                findViewById<RadioButton>(R.id.rbClickAndCollect).isChecked = false
            }
            2 -> {
                findViewById<RadioButton>(R.id.rbHomeDelivery).isChecked = false
                findViewById<RadioButton>(R.id.rbClickAndCollect).isChecked = true
                storeSelected = null

                findViewById<Spinner>(R.id.spnClickAndCollectState)?.setSelection(0)
                findViewById<Spinner>(R.id.spnClickAndCollectMunicipality)?.setSelection(0)
                findViewById<Spinner>(R.id.spnClickAndCollectBranch)?.setSelection(0)

                findViewById<TextView>(R.id.tvSelectedMunicipalityLabel)?.visibility = View.GONE
                findViewById<LinearLayout>(R.id.llClickAndCollectMunicipalitySpinner)?.visibility = View.GONE

                findViewById<TextView>(R.id.tvSelectedStoreLabel)?.visibility = View.GONE
                findViewById<LinearLayout>(R.id.llClickAndCollectStoreSpinner)?.visibility = View.GONE
            }
            3 -> {
                findViewById<RadioButton>(R.id.rbHomeDelivery).isChecked = true
                findViewById<RadioButton>(R.id.rbClickAndCollect).isChecked = false
            }
            4 -> {
                findViewById<RadioButton>(R.id.rbHomeDelivery).isChecked = false
                findViewById<RadioButton>(R.id.rbClickAndCollect).isChecked = true
            }
            5 -> {
                findViewById<RadioButton>(R.id.rbHomeDelivery).isChecked = false
                findViewById<RadioButton>(R.id.rbClickAndCollect).isChecked = true
            }
            6 -> {
                findViewById<RadioButton>(R.id.rbHomeDelivery).isChecked = true
                findViewById<RadioButton>(R.id.rbClickAndCollect).isChecked = false
            }
            else -> {}
        }

        findViewById<LinearLayout>(R.id.llExpressDeliveryContainer)?.visibility = View.GONE
        findViewById<LinearLayout>(R.id.llPaymentMethodsContainer)?.visibility = View.VISIBLE


        // Example: home delivery with an address and the express box checked gives 4, home
        // delivery without an address gives 1, and click & collect gives 3. locationsProducts is
        // launched for home delivery with an address, and when its response arrives it may change
        // shippingMethodSelected and the express box again.
        shippingMethodSelected = when {
            findViewById<RadioButton>(R.id.rbHomeDelivery).isChecked -> {
                if (addressSelected != null){
                    GlobalScope.launch(Dispatchers.Main){
                        locationsProducts()
                    }

                    when {
                        cbDeliveryExpress.isChecked -> {
                            4
                        }
                        else -> 1
                    }

                }else{
                    1
                }
            }
            else -> 3
        }

        if (shippingMethodSelected == 3){
            findViewById<LinearLayout>(R.id.llSelectAddressContainer)?.visibility = View.GONE
            findViewById<LinearLayout>(R.id.llClickAndCollectContainer)?.visibility = View.VISIBLE
        }else{
            findViewById<LinearLayout>(R.id.llSelectAddressContainer)?.visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llClickAndCollectContainer)?.visibility = View.GONE
        }
        // Stock is fetched only while stateList is empty, then the checkout is repriced with the
        // method chosen above. validateRestricted below runs at once, before these coroutines
        // resume.
        GlobalScope.launch(Dispatchers.Main){
            if (stateList.isEmpty()) getStock()
            getCheckoutInfo()
        }

        validateRestricted()
    }

    /**
     * Replaces every map marker with one per store. Each marker's tag is the store's index in
     * stores, so the click listener can find the store again.
     */
    private fun addStoreMarker(stores: ArrayList<ZonesStores>){
        mMap.clear()
        stores.forEachIndexed() { index, storeMarker->
            val inflater = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.custom_marker_count_stock, null)
            val rlProductStock = view.findViewById<RelativeLayout>(R.id.rlProductStock)
            val imgMarker = view.findViewById<ImageView>(R.id.imgMarker)

            rlProductStock?.visibility = View.GONE

            // The business unit name, upper-cased with the default locale, picks the marker
            // drawable. Names that are not listed fall back to the default marker.
            when(storeMarker.businessUnit!!.name.uppercase(Locale.getDefault())){
                "KELDER" -> {
                    imgMarker?.setImageResource(R.drawable.ic_marker_kelder)

                }
                "IXTETEC" -> {
                    imgMarker?.setImageResource(R.drawable.ic_marker_ixtetec)
                }

                "ADDIDAS" -> {
                    imgMarker?.setImageResource(R.drawable.ic_marker_addidas)
                }
                "FLEXI" -> {
                    imgMarker?.setImageResource(R.drawable.ic_marker_flexi)
                }
                "URBANNA" -> {
                    imgMarker?.setImageResource(R.drawable.ic_marker_urbanna)
                }
                "ADIDAS" -> {
                    imgMarker?.setImageResource(R.drawable.ic_marker_addidas)
                }
                "CALZASPORT" -> {
                    imgMarker?.setImageResource(R.drawable.ic_marker_calzasport)
                }
                "CALZA COMFORT" -> {
                    imgMarker?.setImageResource(R.drawable.ic_marker_confort)
                }
                "CALZAKIDS" -> {
                    imgMarker?.setImageResource(R.drawable.ic_marker_calzakids)
                }
                "CALZAPATO" -> {
                    imgMarker?.setImageResource(R.drawable.ic_marker_ixtetec)
                }
                else -> {
                    imgMarker?.setImageResource(R.drawable.ic_marker_ixtetec)
                }
            }

            mMap.addMarker(
                MarkerOptions()
                    .position(
                        LatLng(
                            storeMarker.lat,
                            storeMarker.lng
                        )
                    )
                    .icon(
                        BitmapDescriptorFactory.fromBitmap(createDrawableFromView(view))
                    )
            ).tag = index
        }

        // A marker tap selects the state spinner entry whose name matches the store's state,
        // ignoring case, at index + 1 to skip the prompt. Example: a store in the second state of
        // stateList selects position 2. Returning false lets the map apply its default marker
        // handling.
        mMap.setOnMarkerClickListener(
            object: GoogleMap.OnMarkerClickListener{
                override fun onMarkerClick(p0: Marker): Boolean {
                    val markerPosition = p0.tag
                    if (markerPosition as Int != -1){
                        selectedStoreMap = stores[markerPosition]
                        if (selectedStoreMap != null){
                            stateList.forEachIndexed{ index, branchStockResponse ->
                                if (branchStockResponse.name.uppercase(Locale.getDefault()) == selectedStoreMap!!.state.uppercase(Locale.getDefault())){
                                    findViewById<Spinner>(R.id.spnClickAndCollectState)?.setSelection(index + 1)
                                    return false
                                }
                            }
                        }
                    }

                    return false
                }
            }
        )
    }

    /**
     * Renders an inflated view to a bitmap for a marker icon. The view is measured and laid out
     * with the screen size, then drawn on an ARGB_8888 canvas of its measured width and height.
     */
    private fun createDrawableFromView(view: View): Bitmap {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)

        val params: ViewGroup.LayoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        view.layoutParams = params
        view.measure(metrics.widthPixels, metrics.heightPixels)
        view.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        view.buildDrawingCache()

        // Crear un mapa de bits con las dimensiones de la vista
        val bitmap =
            Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)

        // Dibuja la vista sobre el bitmap
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }

    /**
     * The action "add" validates the typed points and applies them; any other action clears them.
     * An empty field counts as 0.0 and is rejected by the first check.
     */
    private fun validateBalanceBluePoints(action: String){
        try {
            if (action == "add"){

                    val bluePoints = if (findViewById<EditText>(R.id.etBluePointsExchange).text.toString().isEmpty()){
                        0.0
                    }else{
                        findViewById<EditText>(R.id.etBluePointsExchange).text.toString().toDouble()
                    }

                if (bluePoints <= 0) {
                    Snackbar.make(
                        findViewById(android.R.id.content),
                        "La cantidad de puntos debe ser mayor a 0",
                        Snackbar.LENGTH_SHORT
                    ).show()
                    return
                }

                if (bluePoints  > bluepointsBalance.toDouble()) {
                    Snackbar.make(
                        findViewById(android.R.id.content),
                        "No cuentas con esos puntos en tu monedero.",
                        Snackbar.LENGTH_SHORT
                    ).show()
                    return
                }

                if (bluePoints > checkout.cashPrices!!.total) {
                    Snackbar.make(
                        findViewById(android.R.id.content),
                        "La cantidad de puntos no debe ser mayor al total de la compra.",
                        Snackbar.LENGTH_SHORT
                    ).show()
                    return
                }

                pointsToExchange = bluePoints
                findViewById<Button>(R.id.btnSetBluePoints)?.text = "Quitar"
                findViewById<EditText>(R.id.etBluePointsExchange)?.isEnabled = false

                GlobalScope.launch(Dispatchers.Main){
                    getCheckoutInfo()
                }

            }else{
                clearBluePoints()
            }
        } catch (e: Exception){
            e.printStackTrace()
        }
    }


    // <editor-fold defaultstate="collapsed" desc="get and verify stock">
    private suspend fun getStock() {
        // Loads branch stock for the product code and size, puts a marker on the map for every
        // store of every zone, and fills the state spinner. The municipality and branch spinners
        // get their listeners here, so they only react once the first stock load has succeeded.
        try {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressBar)?.bringToFront()
            val stockName: MutableList<String> = mutableListOf()
            val storeList: ArrayList<ZonesStores> = arrayListOf()
            // This prompt at position 0 shifts every state by one against stateList.
            stockName.add("Selecciona un estado")
            var stock = retrofitClient.getBranchStock(itemCart.code, itemCart.size).await()
            stateList = stock
            for (state in stateList) {
                for (zone in state.zones) {
                    storeList.addAll(zone.stores)
                }
                stockName.add(state.name)
            }
            addStoreMarker(storeList)
            val spnAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, stockName)
            spnAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            findViewById<Spinner>(R.id.spnClickAndCollectState)?.adapter = spnAdapter
            findViewById<Spinner>(R.id.spnClickAndCollectState)?.onItemSelectedListener = StockSpinnerListener(this)
            findViewById<Spinner>(R.id.spnClickAndCollectMunicipality)?.onItemSelectedListener = BranchSpinnerListener(this)
            findViewById<Spinner>(R.id.spnClickAndCollectBranch)?.onItemSelectedListener = StoreSpinnerListener(this)
            findViewById<TextView>(R.id.tvGoogleMaps)?.setOnClickListener {
                openStoreInMaps(this, it)
            }
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        } catch (error: Exception) {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            error.printStackTrace()
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="maps functions">
    private fun openStoreInMaps(activity: QuickShoppingActivity, view: View) {
        // Opens Maps directions to the coordinates of storeSelected at zoom 16. Nothing happens
        // when no app handles the intent, or when no store is chosen, because the !! then throws
        // into the catch.
        try {
            val lat: String = activity.storeSelected!!.lat.toString()
            val lon: String = activity.storeSelected!!.lng.toString()
            val gmmIntentUri = Uri.parse("https://www.google.com/maps/dir//${lat},${lon}/@${lat},${lon},16z")
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            mapIntent.setPackage("com.google.android.apps.maps")
            if (mapIntent.resolveActivity(activity.packageManager) != null) {
                activity.startActivity(mapIntent)
            }
        } catch (error: Exception) {
            error.printStackTrace()
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="get bluepoints and address from user">
    private suspend fun getBluePointsInfo() {
        // Stores the wallet balance as text; a null response leaves the previous value. A failure
        // shows the generic error message.
        try {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressBar)?.bringToFront()
            val response = RetrofitClient.buildService(AdminServices::class.java, this).getBluepointsInfo().await()
            if (response != null) bluepointsBalance = response.balance.toString()
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        } catch (error: Exception) {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
            error.printStackTrace()
        }
    }

    /**
     * Rebuilds the parallel address and addressList lists, takes the first favorite as
     * addressSelected, points the spinner at it and then reprices the checkout.
     */
    private suspend fun getAddressInfo() {
        try {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressBar)?.bringToFront()
            val response = retrofitClient.getAddressUser().await()
            var favPos = 0
            // With no addresses, only the placeholder line is added and address keeps its previous
            // contents.
            if (response.isNullOrEmpty()) {
                addressList.add("No se encontraron domicilios registrados.")
            } else {
                var isDefaultFound = false
                address.clear()
                addressList.clear()
                for (item in response) {
                    address.add(item)
                    val receiverName = item.name
                    var streetName = item.street
                    var exteriorNumber = item.exteriorNumber
                    var interiorNumber = item.interiorNumber
                    var neighborhoodName = item.location
                    var addressType = item.type
                    var cityName = item.municipality
                    var stateName = item.state
                    var zipCode = item.zip
                    // Empty parts are dropped together with their separators. Example: name N,
                    // street S, exterior 10, type T, neighborhood B, municipality M, state E and
                    // zip 01000 give the lines N / S #10 / T B / M, E / C.P 01000.
                    val receiverNameText = if (receiverName.isEmpty()) "" else "$receiverName\n"
                    val streetNameText = if (streetName.isEmpty()) "" else streetName
                    // Example: exterior "12" and interior "3" give " #12 #3\n", and exterior "12"
                    // alone gives " #12\n". Without an exterior number, interior "3" gives " #3\n",
                    // and without either the street still ends its own line.
                    val exteriorNumberText = if (exteriorNumber.isEmpty()) (if (interiorNumber.isEmpty()) (if (streetName.isEmpty()) "" else "\n") else " #${interiorNumber}\n") else if (interiorNumber.isEmpty()) " #${exteriorNumber}\n" else " #${exteriorNumber} #${interiorNumber}\n"
                    val addressTypeText = if (addressType.isEmpty()) "" else "$addressType "
                    val neighborhoodNameText = if (neighborhoodName.isEmpty()) "" else "$neighborhoodName\n"
                    val cityNameText = if (cityName.isEmpty()) "" else "$cityName, "
                    val stateNameText = if (stateName.isEmpty()) "" else "$stateName\n"
                    val zipCodeText = if (zipCode.isEmpty()) "" else "C.P " + zipCode
                    val addressResponse = "${receiverNameText}${streetNameText}${exteriorNumberText}${addressTypeText}${neighborhoodNameText}${cityNameText}${stateNameText}${zipCodeText}"
                    addressList.add(addressResponse)
                    // favPos counts the addresses before the first favorite, and only the first
                    // favorite is taken; its zip is used to rebuild retrofitClient.
                    if (!isDefaultFound) {
                        if (item.favorite) {
                            isDefaultFound = true
                            addressSelected = item
                            retrofitClient = RetrofitClient.buildService(AdminServices::class.java, this, addressSelected!!.zip)
                        } else favPos += 1
                    }
                }
            }
            // Example: a favorite in third place of three gives favPos 2, and position 2 is
            // selected. With no favorite, favPos equals the list size, fails the bound check and
            // position 0 is selected, while addressSelected is not set here.
            var favPosition = 0
            if (favPos < addressList.size) favPosition = favPos
            val spnAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, addressList)
            spnAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            findViewById<Spinner>(R.id.spnAddress)?.adapter = spnAdapter
            findViewById<Spinner>(R.id.spnAddress)?.setSelection(favPosition)
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            getCheckoutInfo()
        } catch (error: Exception) {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.transactionError), Snackbar.LENGTH_SHORT).show()
            error.printStackTrace()
        }
    }
    // </editor-fold>

    // Obtiene la información del checkout y llena la pantalla con precios, formas de pago,
    // tarjetas, cupón y puntos azules.
    suspend fun getCheckoutInfo() {
        // Every call sends the current coupon, points, shipping method and payment choice, so each
        // control that changes one of them relaunches this method to reprice. Only the first
        // successful call also fills the product header and the payment spinner.
        try {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressBar)?.bringToFront()
            if (deviceFinger.info.isNullOrEmpty()) deviceFinger.init(this)
            val request = CheckoutRequest(isCredit, coupon, itemCart, pointsToExchange, shippingMethodSelected, paymentMethodSelected)
            val checkout = retrofitClient.getCheckout(DataCheckout(request)).await()
            checkout?.let {
                this.checkout = it

                //Si se intenta cambiar un numero mayor de puntos azules al total de la compra se limpian los puntos
                //ingresados.
                if (pointsToExchange > this.checkout.cashPrices!!.total) {
                    // clearBluePoints relaunches this method, so a second checkout without the
                    // points follows this one.
                    Snackbar.make(findViewById(android.R.id.content), "La cantidad de puntos no debe ser mayor al total de la compra.", Snackbar.LENGTH_SHORT).show()
                    clearBluePoints()
                }

                if (firstEntry) {
                    firstEntry = false
                    val product = it.cart!!.products[0]
                    findViewById<TextView>(R.id.tvProductName)?.text = itemName
                    findViewById<TextView>(R.id.tvProductCode)?.text = "Código: ${product.code}"
                    findViewById<TextView>(R.id.tvProductSize)?.text = "Talla: ${product.selection!!.size}"

                    //Se carga la imagen del producto.
                    val requestOptions = RequestOptions()
                    requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL)
                    requestOptions.fitCenter()
                    if (product.photos.isNotEmpty()) {
                        val imageUri = getString(R.string.picturesBaseUrl) + product.photos[0].description
                        findViewById<ImageView>(R.id.imgProduct)?.let { imgProduct ->
                            Glide.with(applicationContext)
                                .load(imageUri)
                                .apply(requestOptions)
                                .placeholder(R.drawable.ic_placeholdershoes)
                                .into(imgProduct)
                        }
                    }

                    //Se añade el nombre del método de pago al spinner.
                    paymentMethodList.clear()
                    var position = 0
                    var moveSelection = true
                    // moveSelection stays true until Credivale is found for a restricted product
                    // outside store pickup. Until then position is reset to 0 on each turn, and
                    // afterwards it keeps Credivale's index. Example: methods [1, 2, 5] for a
                    // restricted product select index 1.
                    it.paymentMethods.forEachIndexed { index, method ->
                        paymentMethodList.add(method.name)
                        paymentMethod.add(method)

                        if (shippingMethodSelected != 3) {
                            //Con un producto restringido se selecciona Credivale como forma de pago.
                            if (it.cart!!.products[0].restricted && method.id == CREDIVALE) {
                                paymentMethodSelected = method
                                moveSelection = false
                                position = index
                            }
                        }
                        if (moveSelection) position = 0
                    }
                    val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, paymentMethodList)
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    findViewById<Spinner>(R.id.spnPaymentMethod)?.adapter = adapter
                    findViewById<Spinner>(R.id.spnPaymentMethod)?.setSelection(position)
                    // When no rule has picked a method, the first method from the server is
                    // selected. The card section below reads paymentMethodSelected with !!.
                    if (paymentMethodSelected == null) paymentMethodSelected = paymentMethod[0]
                    validateRestricted()
                }

                // The card lists are rebuilt on every call. NetPay uses cards and Openpay uses
                // cardsOpenpay from the response; any other method leaves the card spinner empty.
                cards.clear()
                userCards.clear()
                if (paymentMethodSelected!!.id == NETPAY) {
                    if (it.cards.isNullOrEmpty()) {
                        cards.add("No se encontraron tarjetas registradas.")
                    } else {
                        userCards.addAll(it.cards)
                        it.cards.forEach { card ->
                            val cardType = card.type!!.toUpperCase(Locale.getDefault())
                            val titular = card.titular!!.toUpperCase(Locale.getDefault())
                            val data = "$cardType - ${card.number} / $titular (${card.alias})"
                            cards.add(data)
                        }
                    }
                }
                if (paymentMethodSelected!!.id == OPENPAY) {
                    if (it.cardsOpenpay.isNullOrEmpty()) {
                        cards.add("No se encontraron tarjetas registradas.")
                    } else {
                        userCards.addAll(it.cardsOpenpay)

                        it.cardsOpenpay.forEach { card ->
                            val cardType = card.type!!.toUpperCase(Locale.getDefault())
                            val titular = card.titular!!.toUpperCase(Locale.getDefault())
                            val data = "$cardType - ${card.number} / $titular (${card.alias})"
                            cards.add(data)
                        }
                    }
                }

                val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, cards)
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                findViewById<Spinner>(R.id.spnCardsUser)?.adapter = adapter

                // After a card was added, the last entry of the list is selected.
                if (newCard) {
                    newCard = false
                    findViewById<Spinner>(R.id.spnCardsUser)?.setSelection(cards.size - 1)
                }

                // The Blue Points blocks are only updated when the response includes them;
                // otherwise they keep their previous state.
                if (it.bluePoints != null) {
                    if (it.bluePoints!!.win > 0) {
                        findViewById<TextView>(R.id.tvBluePointsWins)?.text = "${it.bluePoints!!.win} puntos azules genera esta compra."
                        findViewById<LinearLayout>(R.id.llBluePointsWinContainer)?.visibility = View.VISIBLE
                    } else {
                        findViewById<LinearLayout>(R.id.llBluePointsWinContainer)?.visibility = View.GONE
                    }
                    // When exchange is allowed, the balance line and the exchange input are shown;
                    // otherwise the server's condition message replaces them.
                    if (it.bluePoints!!.conditions!!.exchange) {
                        // A balance that is not loaded yet or is not numeric is shown as 0.
                        var points = Utilities().shortPriceFormat(bluepointsBalance.toFloatOrNull() ?: 0f)
                        points = points.replace("$", "")
                        val tvBluepointsBalance = TextUtils.concat(
                            Utilities().generateSpannableBlack(this, "Tienes "),
                            Utilities().generateSpannableBlackBold(this, points),
                            Utilities().generateSpannableBlack(this, " puntos en tu Monedero Azul ®."))

                        findViewById<TextView>(R.id.tvBluePointsBalance)?.text = tvBluepointsBalance
                        findViewById<TextView>(R.id.tvBluePointsBalance)?.visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.containerExchangeTrue)?.visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.containerExchangeFalse)?.visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.tvMessageBluepointsConditions).text = it.bluePoints!!.conditions!!.message
                        findViewById<TextView>(R.id.tvBluePointsBalance)?.visibility = View.GONE
                        findViewById<LinearLayout>(R.id.containerExchangeTrue)?.visibility = View.GONE
                        findViewById<LinearLayout>(R.id.containerExchangeFalse)?.visibility = View.VISIBLE
                    }
                    // A positive exchange shows the applied points as a struck-through discount
                    // line.
                    if (it.bluePoints!!.exchange > 0) {
                        val points = "- " + Utilities().shortPriceFormat(it.bluePoints!!.exchange.toFloat())
                        findViewById<TextView>(R.id.tvBluePoints)?.text = Utilities().generateSpannableSecondaryStrike(this, points)
                        findViewById<RelativeLayout>(R.id.rlBluePointsContainer)?.visibility = View.VISIBLE
                    } else {
                        findViewById<RelativeLayout>(R.id.rlBluePointsContainer)?.visibility = View.GONE
                    }
                }
                // Credivale shows creditPrices and every other method prices. The shipping line
                // shows the method name with its price when the cost is above 0, GRATIS for a free
                // method other than 3, and the method's own name for free store pickup.
                val prices = if (paymentMethodSelected?.id == CREDIVALE) it.creditPrices else it.prices
                var discount = 0f
                prices?.let { priceInfo ->
                    discount = priceInfo.discount
                    findViewById<TextView>(R.id.tvSubtotal)?.text = Utilities().shortPriceFormat(priceInfo.subtotal)
                    findViewById<TextView>(R.id.tvTotal)?.text = Utilities().shortPriceFormat(priceInfo.total)
                    findViewById<TextView>(R.id.tvRecharge)?.text = Utilities().shortPriceFormat(priceInfo.recharge)
                    findViewById<TextView>(R.id.tvPagoCredivale)?.visibility = if (paymentMethodSelected?.id == CREDIVALE) View.VISIBLE else View.GONE
                    findViewById<RelativeLayout>(R.id.rlRechargeContainer)?.visibility = if (it.cart!!.products[0].recharge) View.VISIBLE else View.GONE
                    findViewById<TextView>(R.id.tvShippingCost)?.text = if (priceInfo.shippingCost > 0) "${it.shippingMethod!!.name} (${Utilities().shortPriceFormat(priceInfo.shippingCost)})"
                    else if (it.shippingMethod!!.id != 3) "GRATIS" else it.shippingMethod!!.name
                }

                // existCoupon is set whenever the response carries a coupon and is not reset on
                // this path.
                if (it.coupon != null) {
                    //Se marca que existe un cupón aplicado.
                    existCoupon = true
                    if (it.coupon!!.name.isNotEmpty()) {
                        findViewById<RelativeLayout>(R.id.rlCouponContainer)?.visibility = View.VISIBLE
                        //Validamos si el porcentaje del descuento tiene centavos, si no tiene centavos quitamos la parte decimal de la cadena.
                        val percentageParts = it.coupon!!.percentageDiscount.split(".")
                        // Example: "15.00" shows as 15%, while "12.50" and "15" stay as they are.
                        val percentageDiscount = if (percentageParts.size > 1) {
                            if (percentageParts[1] == "00") percentageParts[0] else it.coupon!!.percentageDiscount
                        } else {
                            it.coupon!!.percentageDiscount
                        }
                        val priceDiscount = TextUtils.concat(
                            Utilities().generateSpannableBlack(this, Utilities().shortPriceFormat(discount) + " ("),
                            Utilities().generateSpannableSecondary(this, "$percentageDiscount%"),
                            Utilities().generateSpannableBlack(this, ")")
                        )
                        findViewById<TextView>(R.id.tvDiscount)?.text = priceDiscount
                    } else {
                        findViewById<RelativeLayout>(R.id.rlCouponContainer)?.visibility = View.GONE
                    }
                } else {
                    findViewById<RelativeLayout>(R.id.rlCouponContainer)?.visibility = View.GONE
                }
            }
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            findViewById<NestedScrollView>(R.id.nsvQuickShopping).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llButtonsContainer).visibility = View.VISIBLE
        } catch (exception: Exception) {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            exception.printStackTrace()
        }
    }

    /**
     * Asks which locations can deliver the checkout's product and size to the zip of
     * addressSelected, then sets the express option and shippingMethodSelected from the answer. It
     * needs both checkout and addressSelected; if either is missing it throws into the catch,
     * which only hides the progress bar. It does not reprice the checkout itself.
     */
    suspend fun locationsProducts() {
        findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.progressBar)?.bringToFront()
        try {
            val listProductsLocationRequest =
                ArrayList<ProductLocationRequest>()
            val checkoutProductId =
                checkout.cart!!.products[0].code
            val selection =
                checkout.cart!!.products[0].selection!!
            val size = selection.size
            val productLocationRequest =
                ProductLocationRequest(
                    checkoutProductId, size,
                    StockRequest(true, ""), 1
                )
            listProductsLocationRequest.add(productLocationRequest)
            val locationsProductsRequest =
                LocationsProductsRequest(
                    addressSelected!!.zip,
                    listProductsLocationRequest
                )
            val dataLocationsProducts =
                DataLocationsProducts(locationsProductsRequest)
            val productsLocationResponseList =
                retrofitClient.getProductsLocations(dataLocationsProducts).await()
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            var expressDeliveryAvailable = false
            // The loop stops at the first product offering express delivery. An empty response
            // leaves it false, which selects standard shipping for home delivery.
            for (product in productsLocationResponseList) {
                expressDeliveryAvailable = product.expressDelivery
                if (expressDeliveryAvailable) {
                    break
                }
            }
            // Express delivery is offered unless payment method 4 is selected. An answer that comes
            // while click & collect is checked leaves the shipping method and the express box as they are.
            if (findViewById<RadioButton>(R.id.rbClickAndCollect)?.isChecked == true) return
            if (expressDeliveryAvailable) {
                if (paymentMethodSelected != null && paymentMethodSelected!!.id == PAYPAL) {
                    findViewById<LinearLayout>(R.id.llExpressDeliveryContainer)?.visibility = View.GONE
                    cbDeliveryExpress.isChecked = false
                    shippingMethodSelected = 1
                } else {
                    findViewById<LinearLayout>(R.id.llExpressDeliveryContainer)?.visibility = View.VISIBLE
                    cbDeliveryExpress.isChecked = true
                    shippingMethodSelected = 4
                }
            } else {
                findViewById<LinearLayout>(R.id.llExpressDeliveryContainer)?.visibility = View.GONE
                cbDeliveryExpress.isChecked = false
                shippingMethodSelected = 1
            }
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        } catch (e: Exception) {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            e.printStackTrace()
        }
    }

    /**
     * Applies the same folio and amount rules as onConfirmClick, then asks the server to validate
     * the vale with a service built without a context and shows the message it returns. A null
     * response or a failure shows the generic error.
     */
    suspend fun validateCredivale() {
        val folio = findViewById<TextInputEditText>(R.id.etFolioVale)?.text.toString().trim()
        val amount = findViewById<TextInputEditText>(R.id.etAmountVale)?.text.toString().trim()
        if (folio.isEmpty() || !Utilities().isNumber(amount)) {
            Snackbar.make(
                findViewById(android.R.id.content),
                "Debes ingresar los datos del CrediVale \u00ae",
                Snackbar.LENGTH_SHORT
            ).show()
            return
        }
        findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.progressBar)?.bringToFront()
        try {
            val validateCredivale = ValidateCredivale(folio, amount)
            val validateCredivaleRequest =
                ValidateCredivaleRequest(validateCredivale)
            val validateCredivaleResponse =
                RetrofitClient.buildService(AdminServices::class.java).validateCredivale(
                    validateCredivaleRequest
                ).await()
            if (validateCredivaleResponse == null) {
                Snackbar.make(
                    findViewById(android.R.id.content),
                    getString(R.string.unexpected_error),
                    Snackbar.LENGTH_SHORT
                ).show()
            } else {
                // The server's message is shown whether the vale is valid or not.
                Snackbar.make(
                    findViewById(android.R.id.content),
                    validateCredivaleResponse.message,
                    Snackbar.LENGTH_SHORT
                ).show()
            }
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        } catch (e: Exception) {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            Snackbar.make(
                findViewById(android.R.id.content),
                resources.getString(R.string.unexpected_error),
                Snackbar.LENGTH_SHORT
            ).show()
            e.printStackTrace()
        }
    }

    /**
     * Sends new coordinates for addressSelected and returns the server's updated flag. It returns
     * false when no address is selected or when the call fails.
     */
    suspend fun updateAddress(latitude: Double?, longitude: Double?): Boolean {
        try {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressBar)?.bringToFront()
            if (addressSelected == null) {
                findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                return false
            }
            val request =
                EditAddressLatLngRequest(
                    latitude.toString(),
                    longitude.toString(),
                    addressSelected!!.addressId
                )
            val favoriteAddressResponse =
                RetrofitClient.buildService(AdminServices::class.java, this).editAddressUser(
                    DataEditAddressLatLng(request)
                ).await()
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            return favoriteAddressResponse.updated
        } catch (e: Exception) {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            e.printStackTrace()
        }
        return false
    }

    /**
     * Any failure counts as not validated, which sends continueShopping to the phone check screen.
     */
    suspend fun checkCellphone(): Boolean {
        try {
            return retrofitClient.checkCellphone().await().validated
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    // Scales the voucher image down to at most 1250000 pixels before encoding it
    private fun scaleBitmap() {
        // Example: 2000 x 1500 is 3000000 pixels, so scale = sqrt(1250000 / 3000000) ≈ 0.6455,
        // giving 1290 x 968 = 1248720 pixels. Images at or under the limit are encoded as they
        // are.
        val width = credivaleBitmap!!.width
        val height = credivaleBitmap!!.height
        val size = width * height
        if (size <= 1250000) {
            compressImage(credivaleBitmap!!)
        } else {
            val scale =
                Math.sqrt(1250000.toDouble() / size
                )
            val newWidth =
                Math.floor(width * scale).toInt()
            val newHeight =
                Math.floor(height * scale).toInt()
            credivaleBitmap = Bitmap.createScaledBitmap(
                credivaleBitmap!!,
                newWidth,
                newHeight,
                true
            )
            compressImage(credivaleBitmap!!)
        }
    }

    /**
     * Compresses to JPEG at quality 90, then encodes with Base64.DEFAULT, which wraps the output
     * into lines.
     */
    private fun compressImage(bitMap: Bitmap) {
        val baos = ByteArrayOutputStream()
        bitMap.compress(Bitmap.CompressFormat.JPEG, 90, baos)
        val imageBytes = baos.toByteArray()
        base64Vale = Base64.encodeToString(imageBytes, Base64.DEFAULT)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        val returnIntent = Intent()
        setResult(Activity.RESULT_CANCELED, returnIntent)
        finish()
    }


    /**
     * Builds the order from the current screen state, creates it on the server and opens the next
     * screen according to the payment way in the response. Every failure shows a message and
     * restores the progress bar and confirm button after a delay.
     */
    suspend fun finishShopping() {
        try {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressBar)?.bringToFront()

            // The chosen method is marked as checked before it is sent in the order.
            paymentMethodSelected?.checked = true

            if (credivaleBitmap != null) {
                scaleBitmap()
            }
            val pattern = "yyyyMMdd_HHmmss"
            val simpleDateFormat = SimpleDateFormat(pattern)
            val credivaleName =
                "ixtetec_credivale_" + simpleDateFormat.format(Date()) + ""
            val instanceConfig = InstanceConfig()
            instanceConfig.init(this)
            val folio = String.format("%s", findViewById<TextInputEditText>(R.id.etFolioVale).text).trim()
            val amount = String.format("%s", findViewById<TextInputEditText>(R.id.etAmountVale).text).trim()
            val folioIne = String.format("%s", findViewById<TextInputEditText>(R.id.etFolioINE).text).trim()
            val base64 = base64Vale
            var isExpress = false
            // The shipping method is recomputed from the radio buttons and the express box, so the
            // order follows what the screen shows even if an earlier response changed the field.
            // isExpress is true only for method 4.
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
            // The vale is built for every payment method, from whatever the form fields and
            // base64Vale hold. Tax data is sent only when a CFDI use was chosen.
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
                        selectedCard,
                        deviceFinger.info,
                        deviceIDOpenPay,
                        itemCart,
                        pointsToExchange,
                        shippingMethodSelected,
                        storeSelected?.code,
                        isExpress,
                        if (usoCFDISelected != null) TaxDataOrderRequest(usoCFDISelected,taxDataSelected) else null
                    )
                )
            ).await()

            //ir a la siguiente actividad
            if (response.created) {
                // The JSON carries the order details for the next screen; the three address lines
                // are sent empty.
                val body = (response.body ?: "")
                val json = JSONObject()
                json.put("created", response.created)
                json.put("success", response.created)
                // Kept in fields for the WEBVIEW result, where both are added back to the JSON
                // that BankConfirmActivity returns.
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
                json.put("addressFirstLine", "")
                json.put("addressSecondLine", "")
                json.put("addressThirdLine", "")
                json.put("body", body)
                var paymentName = ""
                // paymentMethodName is the checkout method whose id equals the payment way, or
                // empty if none matches.
                for (it in checkout.paymentMethods) {
                    if (it.id == response.paymentWay.toInt()) {
                        paymentName = it.name
                        break
                    }
                }
                json.put("paymentMethodName",paymentName)
                if (response.netpay!=null) {
                    json.put("netpay", "ok")
                    json.put("netpayStatus", response.netpay!!.status)
                    json.put("netpayURL", response.netpay!!.url)
                }else{
                    json.put("netpay", "")
                }
                //ocultar progress
                findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE

                val paymentWaySelected = response.paymentWay.toInt()
                // BBVA, PayPal, NetPay under REVIEW and Openpay with a URL open
                // BankConfirmActivity for a WEBVIEW result and keep this screen. Credivale, OXXO,
                // Paynet and the other NetPay and Openpay cases open the thank-you screen and
                // finish. Any other id opens nothing.
                when (paymentWaySelected) {
                    BBVA -> {
                        val intent = Intent(this, BankConfirmActivity::class.java)
                        intent.putExtra("responseOrder", json.toString())
                        // This extra goes on the intent being started.
                        intent.putExtra("title",paymentName)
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
                        intent.putExtra("title",paymentName)
                        startActivityForResult(intent, WEBVIEW)
                    }
                    NETPAY -> {
                        if (response.netpay?.status == "REVIEW") {
                            val intent = Intent(this, BankConfirmActivity::class.java)
                            intent.putExtra("responseOrder", json.toString())
                            intent.putExtra("title",paymentName)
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
                            response.url.isNullOrEmpty() -> {
                                val intent = Intent(this, ThankYouPageDesign::class.java)
                                intent.putExtra("responseOrder", json.toString())
                                startActivity(intent)
                                finish()
                            }
                            else -> {
                                val intent = Intent(this, BankConfirmActivity::class.java)
                                intent.putExtra("responseOrder", json.toString())
                                intent.putExtra("title",paymentName)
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
                Snackbar.make(
                    findViewById(android.R.id.content),
                    getString(R.string.transactionError),
                    Snackbar.LENGTH_SHORT
                ).show()
            }
        } catch (e: HttpException) {
            try {
                // Reads error.message from the error body, where error is itself JSON text or an
                // object. Example: {"error":{"message":"M"}} shows M. Any parsing failure shows
                // the generic transaction error instead.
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

            // In every failure path the progress bar and the confirm button are restored after
            // 3000 ms.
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
            android.R.id.home ->{
                setResult(Activity.RESULT_CANCELED, Intent())
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Dispatches on the request code. Address and card results reload their lists, WEBVIEW
     * forwards the bank flow's order to the thank-you screen, CHECK_CELLPHONE resumes shopping,
     * HOME_DELIVERY hands its data to handleActivityResult, camera and gallery set the voucher
     * image, and NEW_TAX_DATA reopens tax data selection.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == NEW_ADDRESS){
            if(resultCode == Activity.RESULT_OK){
                Snackbar.make(findViewById(android.R.id.content), "Se ha guardado la dirección correctamente", Snackbar.LENGTH_SHORT).show()
                GlobalScope.launch(Dispatchers.Main) {
                    getAddressInfo()
                }
            }
        }else if(requestCode == NEW_CARD){
            if(resultCode == Activity.RESULT_OK){
                newCard = true
                GlobalScope.launch(Dispatchers.Main) {
                    getCheckoutInfo()
                }
            }
        }else if(requestCode == WEBVIEW){
            if(resultCode == Activity.RESULT_OK){
                // A missing responseOrder is treated as a failed transaction.
                val responseOrder = data?.getStringExtra("responseOrder")
                if(responseOrder != null){
                    val orderResponse = JSONObject(responseOrder)
                    orderResponse.put("paymentWay", globalPaymentMethodId)
                    orderResponse.put("ticketPaynet", ticketPaynet)
                    val intent = Intent(this, ThankYouPageDesign::class.java)
                    intent.putExtra("responseOrder", orderResponse.toString())
                    startActivity(intent)
                    setResult(Activity.RESULT_OK, Intent())
                    finish()
                }else{
                    Snackbar.make(this.findViewById(android.R.id.content), getString(R.string.transactionError), Snackbar.LENGTH_SHORT).show()
                }
            }else{
                Snackbar.make(this.findViewById(android.R.id.content), getString(R.string.transactionError), Snackbar.LENGTH_SHORT).show()
            }
        }else if(requestCode == CHECK_CELLPHONE){
            if(resultCode == Activity.RESULT_OK){
                // Shopping finishes if the shipping method is 3 or an address is chosen.
                // Otherwise a validated phone just returns to the screen.
                if(shippingMethodSelected == 3 || addressSelected != null) {
                    GlobalScope.launch(Dispatchers.Main) {
                        finishShopping()
                    }
                }
            }else{
                Snackbar.make(this.findViewById(android.R.id.content), "Es necesario validar el número celular para continuar", Snackbar.LENGTH_SHORT).show()
            }
        }else if(requestCode == HOME_DELIVERY){
            if(resultCode == Activity.RESULT_OK){
                GlobalScope.launch(Dispatchers.Main) {
                    handleActivityResult(this@QuickShoppingActivity, data)
                }
            }
        }else if(requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK){
            try {
                // currentPhotoPath was set by createImageFile before the camera started. The
                // decoded file becomes the voucher image and is announced to the media scanner.
                val ff = File(currentPhotoPath)
                val decodeFile = BitmapFactory.decodeFile(currentPhotoPath)
                credivaleBitmap = decodeFile
                val scanFileIntent = Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE")
                scanFileIntent.data = Uri.fromFile(ff)
                sendBroadcast(scanFileIntent)
                findViewById<ImageView>(R.id.img_credivaleFisico).setImageBitmap(decodeFile)
            }catch (e: Exception){
                e.printStackTrace()
            }
        }else if(requestCode == REQUEST_GALLERY){
            // This branch runs for any result code; when no data comes back it shows the generic
            // error.
            try {
               if(data != null){
                   val selectedImageUri: Uri? = data.data
                   val bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, selectedImageUri)
                   findViewById<ImageView>(R.id.img_credivaleFisico).setImageBitmap(bitmap)
                   credivaleBitmap = bitmap
               }else{
                   Snackbar.make(this.findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
               }
            }catch (e: Exception){
                e.printStackTrace()
            }
        } else if(requestCode == NEW_TAX_DATA){
            if(resultCode == Activity.RESULT_OK){
                GlobalScope.launch(Dispatchers.Main) {
                    continueBilling()
                }
            }
        }
    }

    /**
     * Keeps the map for addStoreMarker, resumes the MapView and starts on a wide view around a
     * fixed point at zoom 4.1.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        if(googleMap != null){
            this.mMap = googleMap
            findViewById<MapView>(R.id.mapView)?.onResume()
            val mexicoCenter = LatLng(23.5806629, -102.4848047)
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mexicoCenter, 4.1f))
        }
    }

    /**
     * Offers gallery or camera only when all three permissions are granted; otherwise it asks for
     * them, and onRequestPermissionsResult reopens this sheet on success.
     */
    private fun showBottomSheetDialog() {
        if(checkPermission()) {
            val view = layoutInflater.inflate(R.layout.bottom_sheet_options_pictures, null)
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
        }else{
            requestPermission(READ_STORAGE)
        }
    }

    /**
     * The picked image's URI comes back in REQUEST_GALLERY, where it is loaded as the voucher
     * bitmap.
     */
    private fun uploadFromGallery(requestCode: Int) {
        //Intent para seleccionar una imagen desde el explorador de archivos
        val galleryIntent = Intent(
            Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )
        //Lanzamos la actividad
        startActivityForResult(galleryIntent, requestCode)
    }

    /**
     * Starts the camera only when an app can handle the intent. The photo is written to a new file
     * exposed through the app's FileProvider authority, so the result can be decoded from
     * currentPhotoPath.
     */
    private fun takePicture(requestCode: Int) {
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
            takePictureIntent.resolveActivity(this.packageManager)?.also {
                try {
                    val photoURI: Uri = FileProvider.getUriForFile(
                        applicationContext,
                        "com.caldatra.fileprovider",
                        createImageFile()
                    )
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    startActivityForResult(takePictureIntent, requestCode)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * True only when camera, write storage and read storage are all granted.
     */
    private fun checkPermission() =
        (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
    private fun requestPermission(requestCode: Int) = requestPermissions(
        arrayOf(
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE
        ), requestCode)

    /**
     * requestCode is not checked. Success needs grantResults to be non-empty with its first two
     * entries, camera and write storage in request order, granted; the sheet then checks all three
     * again.
     */
    @SuppressLint("MissingSuperCall")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            showBottomSheetDialog()
        } else {
            Snackbar.make(
                this.findViewById(android.R.id.content),
                "Es obligatorio aceptar los permisos de camara y galería.",
                Snackbar.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Creates an empty temporary JPEG, named with a yyyyMMdd_HHmmss timestamp, in the app's
     * external pictures folder, and records its path in currentPhotoPath for the camera result.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        //Establecemos un estamp time para nombrar la imagen
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
            "ixtetec_credivale_${timeStamp}",
            ".jpg",
            storageDir
        ).apply {
            Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE").also {
                val f = File(absolutePath)
                it.data = Uri.fromFile(f)
                sendBroadcast(it)
            }
            currentPhotoPath = absolutePath
        }
    }

    /**
     * Bytes held by a bitmap: rowBytes times height below API 12, byteCount from then on.
     */
    @TargetApi(12)
    protected fun sizeOf(bitmap: Bitmap): Int {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            bitmap.rowBytes * bitmap.height
        } else {
            bitmap.byteCount
        }
    }

    /**
     * The button labelled Si is btnCancel and starts requestBilling; the one labelled No is
     * btnAccept and clears any tax data before continuing. The confirm button is re-enabled before
     * the dialog shows.
     */
    private fun requestBill() {
        findViewById<Button>(R.id.btnConfirm)?.isEnabled = true
        val builder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_confirm_basic, null )
        builder.setView(view)
        view.findViewById<TextView>(R.id.tvAction)?.text = "¿ Desea facturar su pedido ?"
        view.findViewById<TextView>(R.id.tvQuestion)?.text = "Solo podrá generar su factura al momento de la compra."
        view.findViewById<Button>(R.id.btnCancel)?.text = "Si"
        view.findViewById<Button>(R.id.btnAccept)?.text = "No"
        val dialog = builder.create()
        view.findViewById<Button>(R.id.btnCancel)?.setOnClickListener {
            dialog.dismiss()
            GlobalScope.launch(Dispatchers.Main) {
                requestBilling(this@QuickShoppingActivity)
            }
        }
        view.findViewById<Button>(R.id.btnAccept)?.setOnClickListener {
            dialog.dismiss()
            usoCFDISelected = null
            taxDataSelected = null
            continueShopping()
        }
        dialog.show()
    }

    // Shows the tax data selection dialog, or opens the new tax data form when the user has none
    suspend fun continueBilling() {
        // With bills on file it shows a dialog with the tax data list and the CFDI use spinner,
        // and the OK button only continues once onTaxDataClick has set taxDataSelected. With none
        // it opens the new tax data form, whose OK result runs this method again.
        try {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressBar)?.bringToFront()
            val response: TaxDataResponse? =
                RetrofitClient.buildService(AdminServices::class.java, this).getTaxDataInfo().await()
            if (!response?.bills.isNullOrEmpty()) {
                taxDataAdapter.TaxDataAdapter(response!!.bills, "shopping", this)
                val builder = AlertDialog.Builder(this)
                val view = layoutInflater.inflate(R.layout.dialog_select_taxdata, null)
                builder.setView(view)
                val btnCancel = view.findViewById<View>(R.id.btnCancel) as Button
                val btnContinue = view.findViewById<View>(R.id.btnOk) as Button
                val rvTaxDataUser = view.findViewById<View>(R.id.rvTaxtDataUser) as RecyclerView
                val spnCFDI = view.findViewById<View>(R.id.spnCFDI) as Spinner
                val tvLinkAddTaxData = view.findViewById<View>(R.id.tvLinkAddTaxData) as TextView
                spnCFDI.onItemSelectedListener = SpinnerCFDIOnItemSelectedListener()
                rvTaxDataUser.setHasFixedSize(true)
                rvTaxDataUser.layoutManager = LinearLayoutManager(this)
                rvTaxDataUser.adapter = taxDataAdapter
                var billingDialog: AlertDialog? = null
                billingDialog = builder.create()
                btnContinue.setOnClickListener {
                    if (taxDataSelected != null) {
                        continueShopping()
                        billingDialog?.dismiss()
                    } else {
                        Snackbar.make(
                            findViewById(android.R.id.content),
                            "Debe seleccionar datos para la facturación",
                            Snackbar.LENGTH_SHORT
                        ).show()
                    }
                }
                tvLinkAddTaxData.setOnClickListener {
                    val intent = Intent(this, TaxDataActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.putExtra("action", "newData")
                    startActivityForResult(intent, NEW_TAX_DATA)
                    billingDialog?.dismiss()
                }
                btnCancel.setOnClickListener {
                    billingDialog?.dismiss()
                }
                billingDialog?.show()

                // usoCFDIList is replaced by the server list and its first item becomes the
                // default use; the spinner listener maps positions back into it.
                val cfdiDescriptions = ArrayList<String>()
                for (cfdi in response.usoCFDI) {
                    cfdiDescriptions.add(cfdi.description)
                }
                usoCFDIList = response.usoCFDI
                val adapter = ArrayAdapter(
                    applicationContext,
                    android.R.layout.simple_spinner_item,
                    cfdiDescriptions
                )
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                spnCFDI.adapter = adapter
                if (!response.usoCFDI.isNullOrEmpty()) {
                    usoCFDISelected = usoCFDIList[0]
                    spnCFDI.setSelection(0)
                }
            } else {
                val intent = Intent(this, TaxDataActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtra("action", "newData")
                startActivityForResult(intent, NEW_TAX_DATA)
            }
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        } catch (e: Exception) {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            e.printStackTrace()
        }
    }

    /**
     * Checks the phone first; if it is not validated, the phone screen opens and its OK result
     * resumes through finishShopping. Store pickup finishes at once, home delivery with an address
     * goes to the address confirmation map, and with neither it finishes directly.
     */
    private fun continueShopping() {
        // Verificar telefono
        GlobalScope.launch(Dispatchers.Main) {
            if (checkCellphone()) {
                if (shippingMethodSelected == 3) {
                    finishShopping()
                } else if (addressSelected != null) {
                    val intent = Intent(this@QuickShoppingActivity, ConfirmAddressMap::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.putExtra("address", Gson().toJson(addressSelected))
                    intent.putExtra("mapType", "CONFIRM_ADDRESS")
                    intent.putExtra("street", addressSelected?.street)
                    intent.putExtra("exteriorNumber", addressSelected?.exteriorNumber)
                    intent.putExtra("location", addressSelected?.location)
                    intent.putExtra("zip", addressSelected?.zip)
                    intent.putExtra("municipality", addressSelected?.municipality)
                    intent.putExtra("state", addressSelected?.state)
                    startActivityForResult(intent, HOME_DELIVERY)
                } else {
                    finishShopping()
                }
            }else{
                // Verificar numero de telefono
                val intent =
                    Intent(this@QuickShoppingActivity, CheckYourCellphoneActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivityForResult(intent, CHECK_CELLPHONE)
            }

        }
    }

    /**
     * Option 3 marks the tapped tax data as chosen, both in the adapter and in taxDataSelected;
     * other options change nothing here.
     */
    override fun onTaxDataClick(taxData: TaxData, option: Int) {
        when(option){
            3 -> {
                taxDataAdapter.setSelected(taxData)
                taxDataSelected = taxData
            }
        }
    }


    /**
     * Listener for the CFDI spinner; it sets usoCFDISelected from usoCFDIList at the same
     * position.
     */
    inner class SpinnerCFDIOnItemSelectedListener : Activity(), AdapterView.OnItemSelectedListener {
        override fun onItemSelected(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            usoCFDISelected = usoCFDIList[position]
        }

        override fun onNothingSelected(arg0: AdapterView<*>?) {}
    }
}
