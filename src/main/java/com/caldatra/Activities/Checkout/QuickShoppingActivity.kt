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

// Quick checkout screen for buying a single product directly.
class QuickShoppingActivity : AppCompatActivity(), OnMapReadyCallback, OnTaxDataClick {

    var retrofitClient: AdminServices? = null

    private val NEW_ADDRESS = 100
    private val NEW_CARD = 200
    private val WEBVIEW = 300
    private var CHECK_CELLPHONE = 400
    private val HOME_DELIVERY = 500
    private var newCard: Boolean = false
    var existCoupon: Boolean = false
    private var clickAndCollect: Boolean = false
    private var deviceIDOpenPay: String = ""
    private var pointsToExchange: Double = 0.0
    var selectedCard: CardResponse? = null
    private var shippingMethodSelected: Int = 1
    private var productRestricted: Boolean = false

    private var itemCart: ProductRequest? = null
    private var itemName: String = ""
    private var bluepointsBalance: String = ""
    private var coupon: String = ""
    private var cbDeliveryExpress: CheckBox? = null

    var addressSelected: AddressResponse? = null

    private var globalPaymentMethodId: Int = 0
    private var paymentMethodSelected: PaymentMethodsResponse? = null

    var taxDataSelected: TaxData? = null
    var usoCFDISelected: CFDI? = null

    var base64Vale: String = ""
    val taxDataAdapter = TaxDataAdapter()
    var usoCFDIList = ArrayList<CFDI>()

    private var mFirebaseAnalytics: AppFirebaseAnalytics = AppFirebaseAnalytics()
    private val session = Session()
    private var deviceFinger: DeviceFinger = DeviceFinger()

    private var openpay: Openpay? = null

    private var credivaleBitmap: Bitmap? = null
    private var currentPhotoPath: String? = null
    private var isCredit: Boolean = false
    private var isValeFisico: Boolean = false

    var mMap: GoogleMap? = null
    var municipalitySelected: BranchZones? = null
    var selectedStoreMap: ZonesStores? = null
    var stateSelected: BranchStockResponse? = null
    var storeSelected: ZonesStores? = null
    var firstEntry = true

    var stateList = ArrayList<BranchStockResponse>()
    var municipalityList = ArrayList<BranchZones>()
    var storesList = ArrayList<ZonesStores>()
    private var addressList: MutableList<String> = ArrayList()
    var address: MutableList<AddressResponse> = ArrayList()
    private var ticketPaynet: String = ""
    private var userCards: MutableList<CardResponse> = ArrayList()
    private var cards: MutableList<String> = ArrayList()
    private var paymentMethodList: MutableList<String> = ArrayList()
    private var paymentMethod: MutableList<PaymentMethodsResponse> = ArrayList()

    // Payment method ids
    private val BBVA = 1
    private val CREDIVALE = 2
    private val OXXO = 3
    private val PAYPAL = 4
    private val NETPAY = 5
    private val OPENPAY = 9
    private val PAYNET = 10

    private var checkout: CheckoutResponse? = null
    private val NEW_TAX_DATA = 3005

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quick_shopping)
        setToolbar()

        retrofitClient = RetrofitClient.buildService(AdminServices::class.java, this)
        // Session is initialised before getAnalyticsId is read for the analytics setup.
        session.init(this)

        // MapView.onCreate must run before getMapAsync; passing null means no saved map state is
        // restored. The map arrives later through onMapReady.
        findViewById<MapView>(R.id.mapView)?.onCreate(null)
        findViewById<MapView>(R.id.mapView)?.getMapAsync(this)

        mFirebaseAnalytics.init(this, session.getAnalyticsId(), "fast_shopping")
        // A missing extra reads as false, so the default is regular delivery with shipping method
        // 1.
        productRestricted = intent.extras?.getBoolean("productRestricted") ?: false
        clickAndCollect = intent.extras?.getBoolean("clickcollect") ?: false
        if(clickAndCollect)
            // Click-and-collect replaces the default shipping method 1 with 3.
            shippingMethodSelected = 3

        val _openpay = OpenPayApp()
        _openpay.OpenPayApp()
        // The screen fails with a NullPointerException here if no Openpay instance is returned.
        openpay = _openpay.getOpenPay()!!

        getDeviceID()

        // The extras!! calls throw if the activity was started without extras.
        // getString(...).toString() turns a missing string key into the text "null", and a missing
        // size or quantity reads as 0.
        itemCart = ProductRequest(intent.extras!!.getString("itemSKU").toString(),
                                  intent.extras!!.getString("selectedArticle").toString(),
                                  intent.extras!!.getFloat("itemSize"),
                                  intent.extras!!.getInt("itemQuantity"))
        itemName = intent.extras!!.getString("itemName").toString()

        // These coroutines are dispatched to the main thread rather than run inline, so their
        // bodies start only after onCreate returns, after configControls. The two loads run
        // independently and may finish in either order.
        GlobalScope.launch(Dispatchers.Main) { getBluePointsInfo() }
        GlobalScope.launch(Dispatchers.Main) { getAddressInfo() }

        if(clickAndCollect){
            // The payment methods container is shown only in click-and-collect mode.
            findViewById<LinearLayout>(R.id.llPaymentMethodsContainer)?.visibility = View.VISIBLE
            selectClickCollect()
        }

        configControls()
    }

    private val REQUEST_CAMERA = 2000
    private val REQUEST_GALLERY = 3000
    private val READ_STORAGE = 3001
}
