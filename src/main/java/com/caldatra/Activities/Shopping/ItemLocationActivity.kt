/*
 * Shows on a map which stores hold a product in a chosen size, with each store's stock count drawn
 * on a custom marker. onCreate reads the product, stock, size and measurement lists from intent
 * extras as JSON, then fills the size spinner through setLocations. After the location permission
 * and Play services checks it requests the map. onMapReady starts getStores on a coroutine tied to
 * storesJob; getStores joins the fetched stores to the filtered stock by branch code, and
 * startLocalization draws them, fits the camera and installs the marker click handler. That
 * handler fills the info panel and sets store for the call and share buttons, and changing the
 * spinner refilters the stock and redraws the markers.
 */
package com.caldatra.Activities.Shopping

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.caldatra.R
import com.caldatra.Clases.StoreItemStock
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Network.AdminServices
import com.caldatra.Network.RetrofitClient
import com.caldatra.Network.StockResponse
import com.caldatra.Network.StoreResponse
import com.caldatra.Utils.Session
import com.caldatra.Utils.Utilities
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Acts as its own OnMapReadyCallback, so the first getMapAsync and the one made after a permission
 * grant both land in onMapReady.
 */
class ItemLocationActivity : AppCompatActivity(), OnMapReadyCallback {

    /**
     * Set only in onMapReady; startLocalization and its click handler use it, so they must run
     * after the map is ready.
     */
    private lateinit var mMap: GoogleMap
    /**
     * Request codes that onRequestPermissionsResult uses to tell the location request apart from
     * the phone-call request.
     */
    private val REQUEST_LOCATION: Int = 1000
    private val CALL_REQUEST_CODE = 101
    private lateinit var mapFragment: SupportMapFragment
    /**
     * Stock rows for the currently selected size only; setLocations rebuilds it from allStock, and
     * it is the stock side of the store join.
     */
    private var stock: MutableList<StockResponse> = mutableListOf()
    /**
     * Unfiltered stock from the intent; never cleared, so every size change filters from the full
     * set.
     */
    private var allStock: List<StockResponse>? = null
    private val session = Session()
    private var mFirebaseAnalytics = AppFirebaseAnalytics()
    /**
     * Parent of the getStores coroutine; cancelled in onDestroy so a late network reply does not
     * reach a finished activity.
     */
    private val storesJob = Job()
    /**
     * True until the spinner's first selection callback; while true, setLocations also builds the
     * spinner's size list.
     */
    private var firstTime = true
    /**
     * Store of the last tapped marker; null until a tap, and read with !! by the call and share
     * actions.
     */
    private var store: StoreItemStock? = null
    private var itemDescription: String? = ""
    /**
     * Stores holding the selected size, one entry per matching store and stock pair after
     * distinct; a marker's tag is its index in this list.
     */
    private var storesList: MutableList<StoreItemStock> = mutableListOf()
    private var markerList: MutableList<Marker> = mutableListOf()
    /**
     * Raw size value used to filter stock, e.g. "9", not the measurement label the spinner may
     * show.
     */
    private var selectedSize: String? = ""
    private var productId: String? = ""
    /**
     * Spinner labels: distinct sizes sorted by value, with any size found in sizes swapped for the
     * measurement at the same index.
     */
    var allSizes: MutableList<String> = mutableListOf()
    var responseStores: MutableList<StoreResponse> = mutableListOf()
    /**
     * sizes and measurements are parallel lists: measurements[k] is the label for sizes[k], and
     * both setLocations and the spinner listener rely on that pairing.
     */
    private var sizes: MutableList<String> = mutableListOf()
    private var measurements: MutableList<String> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_item_location)
        setToolbar()
        mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        session.init(this)
        mFirebaseAnalytics.init(this, session.getAnalyticsId(), "Product_productLocation")
        val bundle = intent.extras
        val llInfoContainer = findViewById<LinearLayout>(R.id.llInfoContainer)
        llInfoContainer?.visibility = View.GONE
        productId = bundle?.getString("productId")
        itemDescription = bundle?.getString("itemDescription")
        // stock and allStock are parsed separately from the same JSON, which gives two distinct
        // lists, so clearing stock in setLocations leaves allStock intact.
        stock = Gson().fromJson(
            bundle?.getString("stock"),
            object : TypeToken<List<StockResponse>>() {}.type
        )
        allStock = Gson().fromJson(
            bundle?.getString("stock"),
            object : TypeToken<List<StockResponse>>() {}.type
        )
        sizes = Gson().fromJson(
            bundle?.getString("sizes"),
            object : TypeToken<List<String>>() {}.type
        )
        measurements = Gson().fromJson(
            bundle?.getString("measurements"),
            object : TypeToken<List<String>>() {}.type
        )
        selectedSize = bundle?.getString("selectedSize")
        if (itemDescription.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tvItemDescription).text = ""
        } else {
            findViewById<TextView>(R.id.tvItemDescription).text = itemDescription
        }
        // Runs before the spinner listener is attached; with firstTime still true it builds the
        // spinner and preselects selectedSize.
        setLocations()
        findViewById<Spinner>(R.id.spnSizes).onItemSelectedListener = SpinnerSizesOnItemSelectedListener()
        try {
            // Map loading waits for both location permissions; without them the request goes out,
            // and onRequestPermissionsResult calls getMapAsync on a grant.
            if (checkPermission()) {
                val status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(applicationContext)
                // When Play services are unavailable, the error dialog is shown and the map is
                // never requested, so no stores load.
                if (status != ConnectionResult.SUCCESS) {
                    val requestCode = 10
                    val dialog: Dialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode)
                    dialog.show()
                } else {
                    mapFragment.getMapAsync(this)
                }
            } else {
                requestPermission()
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            // The error is shown through the main looper, and then the activity finishes.
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post(object : Runnable {
                override fun run() {
                    Snackbar.make(
                        findViewById(android.R.id.content),
                        getString(R.string.unexpected_error),
                        Snackbar.LENGTH_SHORT
                    ).show()
                    finish()
                }
            })
        }

        // Calls right away if the phone permission is held; otherwise the grant arrives in
        // onRequestPermissionsResult, which then calls makeCall.
        findViewById<ImageView>(R.id.btnCall)?.setOnClickListener {
            if (checkCallPermission()) {
                makeCall()
            } else {
                requestCallPermission(CALL_REQUEST_CODE)
            }
        }

        findViewById<ImageView>(R.id.btnShare)?.setOnClickListener {
            // store is set only by the marker click handler, so sharing always reads the last
            // tapped store.
            val title = store!!.storeName
            val subTitle = "Teléfono: " + store!!.storePhone
            val message = " \nUbicación: " + "http://maps.google.com/maps?q=" + store!!.storeLat  + "," + store!!.storeLong

            val sendIntent = Intent(Intent.ACTION_SEND)
            sendIntent.type = "text/plain"
            // The shared text joins the store name, its phone number and a map query built from
            // the store's latitude and longitude.
            sendIntent.putExtra(Intent.EXTRA_TEXT, title + "\n" + subTitle + message)

            // The store type string serves as the chooser title.
            startActivity(Intent.createChooser(sendIntent, store!!.storeType))
        }
    }

    /**
     * Filters allStock to the rows whose normalized size equals selectedSize and stores them in
     * stock; on the first call it also builds the spinner. Sizes are normalized by dropping a
     * trailing ".0", so "9.0" becomes "9" while "9.5" stays "9.5". Any exception is printed and
     * stock stays empty, because it was cleared first and the final assignment is skipped.
     */
    fun setLocations() {
        try {
            stock.clear()
            val stockSelected = mutableListOf<StockResponse>()
            if (!allStock.isNullOrEmpty()) {
                for (item in allStock!!) {
                    var size: String
                    val splitSize = item.size.toString().split(".")
                    if (splitSize[1] == "0") {
                        size = splitSize[0]
                    } else {
                        size = item.size.toString()
                    }
                    // selectedSize.toString() turns null into "null", so a missing size in the
                    // intent matches no row.
                    if (size == selectedSize.toString()) {
                        stockSelected.add(item)
                    }
                    // Only the first pass collects sizes; later passes come from the spinner after
                    // firstTime is cleared, and they reuse allSizes.
                    if (firstTime) {
                        if (!allSizes.contains(size)) {
                            allSizes.add(size)
                        }
                    }
                }
                if (firstTime) {
                    // Sorted by numeric value, so "9" sorts before "10".
                    allSizes.sortBy { it.toDoubleOrNull() }
                    // spnPosition counts the labels before the first one equal to selectedSize;
                    // e.g. ["8","9","10"] with selectedSize "9" gives 1.
                    var hasSelected = false
                    var iteration = -1
                    var spnPosition = 0
                    for (item in allSizes) {
                        iteration++
                        if (!hasSelected) {
                            if (item == selectedSize) {
                                hasSelected = true
                            } else {
                                spnPosition++
                            }
                        }
                        // The comparison above uses the raw size before this swap. With sizes
                        // ["8","9"] and measurements ["A","B"], allSizes ["8","9","10"] becomes
                        // ["A","B","10"]; a size absent from sizes keeps its number.
                        if (!measurements.isNullOrEmpty()) {
                            var measureIteration = -1
                            for (size in sizes) {
                                measureIteration++
                                if (item == size) {
                                    allSizes[iteration] = measurements[measureIteration]
                                }
                            }
                        }
                    }
                    // The adapter is given allSizes itself, so the spinner listener reads labels
                    // from the same list by position.
                    val adapterSize: ArrayAdapter<String> = ArrayAdapter(this, android.R.layout.simple_spinner_item, allSizes)
                    adapterSize.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    findViewById<Spinner>(R.id.spnSizes)?.adapter = adapterSize
                    findViewById<Spinner>(R.id.spnSizes)?.setSelection(spnPosition)
                }
            }
            // stock now refers to the new list, and getStores and startLocalization join stores
            // against it.
            stock = stockSelected
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * Installs the toolbar as the action bar with a back arrow, which onOptionsItemSelected
     * handles by finishing.
     */
    private fun setToolbar() {
        val toolbar: Toolbar = findViewById(R.id.main_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        supportActionBar?.title = "Existencia en tiendas"
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Cancelling storesJob stops a getStores call that is still waiting on the network.
     */
    override fun onDestroy() {
        storesJob.cancel()
        super.onDestroy()
    }

    /**
     * Called after getMapAsync. It returns early only when both fine and coarse location are
     * denied; otherwise it loads stores on the main dispatcher under storesJob.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        try {
            mMap = googleMap
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            // The my-location layer stays off, so the map shows only the store markers.
            mMap.setMyLocationEnabled(false)
            CoroutineScope(Dispatchers.Main + storesJob).launch {
                getStores()
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * Fetches all stores, keeps the response in responseStores, and hands off to
     * startLocalization, which clears and rebuilds storesList from responseStores and stock. Any
     * failure, including a network error or a matching store with a null businessUnit, is printed,
     * and no markers are drawn.
     */
    private suspend fun getStores() {
        try {
            val request = RetrofitClient.buildService(AdminServices::class.java, this).getStoresInfo()
            val response = request.await()
            responseStores.clear()
            responseStores = response
            for (store in responseStores) {
                for (item in stock) {
                    // A store matches when its code contains the stock row's branch as a
                    // substring; a store that matches several rows yields several entries.
                    if (store.code.contains(item.branch)) {
                        storesList.add(
                            StoreItemStock(
                                item.stock,
                                store.id,
                                store.name,
                                store.phone,
                                store.street,
                                store.exteriorNumber,
                                store.interiorNumber,
                                store.suburb,
                                store.zip,
                                store.municipality,
                                store.state,
                                store.lat,
                                store.lng,
                                store.storeType,
                                store.businessUnit!!.name,
                                0f
                            )
                        )
                    }
                }
            }
            storesList.distinct()
            startLocalization()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * Rebuilds the markers for the current stock: it removes old markers, rebuilds storesList,
     * draws one marker per entry, fits the camera and installs the click handler. It needs mMap
     * from onMapReady. A failure while drawing, or in the camera fallback, shows the error and
     * finishes the activity.
     */
    private fun startLocalization() {
        try {
            for (item in markerList) {
                item.remove()
            }
            // markerList and storesList are reset together so that tags, which are storesList
            // indexes, stay in step with the drawn markers.
            markerList.clear()
            storesList.clear()
            for (store in responseStores) {
                for (item in stock) {
                    if (store.code.contains(item.branch)) {
                        storesList.add(
                            StoreItemStock(
                                item.stock,
                                store.id,
                                store.name,
                                store.phone,
                                store.street,
                                store.exteriorNumber,
                                store.interiorNumber,
                                store.suburb,
                                store.zip,
                                store.municipality,
                                store.state,
                                store.lat,
                                store.lng,
                                store.storeType,
                                store.businessUnit!!.name,
                                0f
                            )
                        )
                    }
                }
            }
            // distinct drops entries that compare equal under StoreItemStock's equals, keeping the
            // first occurrence, and the marker indexes follow this deduplicated order.
            storesList = storesList.distinct().toMutableList()
            for (i in storesList.indices) {
                val mInflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val marker: View = mInflater.inflate(R.layout.custom_marker_count_stock, null)

                val tvProductStock = marker.findViewById(R.id.tvProductStock) as TextView
                val imgMarker = marker.findViewById(R.id.imgMarker) as ImageView
                val markerOptions = MarkerOptions()
                var markerVector: BitmapDescriptor
                tvProductStock.text = storesList[i].stock.toDouble().toInt().toString()
                // The uppercased brand chooses the marker drawable; several brands share a
                // drawable, and an unknown brand falls back to the default.
                when (storesList[i].storeBrand.toUpperCase()) {
                    "IXTETEC" -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_ixtetec)
                    }
                    "ADDIDAS" -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_addidas)
                    }
                    "CALZASPORT" -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_calzasport)
                    }
                    "CALZAKIDS" -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_calzakids)
                    }
                    "CALZA COMFORT" -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_confort)
                    }
                    "KELDER" -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_kelder)
                    }
                    "URBANNA" -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_urbanna)
                    }
                    "FLEXI" -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_flexi)
                    }
                    "CALZAPATO" -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_ixtetec)
                    }
                    "ADIDAS" -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_addidas)
                    }
                    else -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_ixtetec)
                    }
                }
                // The inflated layout is never attached to a window, so it is rendered into a
                // bitmap that serves as the marker icon.
                markerVector = BitmapDescriptorFactory.fromBitmap(createDrawableFromView(marker))

                markerOptions.position(LatLng(storesList[i].storeLat, storesList[i].storeLong))
                    .icon(markerVector)
                val marker2 = mMap.addMarker(markerOptions)
                // The tag is the index into storesList; the click handler reads it back to find
                // the store.
                marker2.tag = i
                markerList.add(marker2)
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post(object : Runnable {
                override fun run() {
                    Snackbar.make(
                        findViewById(android.R.id.content),
                        getString(R.string.unexpected_error),
                        Snackbar.LENGTH_SHORT
                    ).show()
                    finish()
                }
            })
            return
        }
        try {
            // Fits all markers in view with 2 px padding, then zooms out by 0.3 from the fitted
            // zoom. With no markers build() throws, and the camera falls back to a fixed point at
            // zoom 5.
            val builder = LatLngBounds.Builder()
            for (item in markerList) {
                builder.include(item.position)
            }
            val bounds = builder.build()
            val cu = CameraUpdateFactory.newLatLngBounds(bounds, 2)
            mMap.moveCamera(cu)
            mMap.animateCamera(CameraUpdateFactory.zoomTo(mMap.cameraPosition.zoom - 0.3f))
        } catch (exception: Exception) {
            try {
                val defaultLatLng = LatLng(25.9280566, -102.826994)
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLatLng, 5F))
            } catch (exception: Exception) {
                exception.printStackTrace()
                val mainHandler = Handler(Looper.getMainLooper())
                mainHandler.post(object : Runnable {
                    override fun run() {
                        Snackbar.make(
                            findViewById(android.R.id.content),
                            getString(R.string.unexpected_error),
                            Snackbar.LENGTH_SHORT
                        ).show()
                        finish()
                    }
                })
                return
            }
        }
        try {
            // On a tap, every other marker is redrawn with the accent background and the tapped
            // one with the blue background, so only one marker looks selected at a time.
            mMap.setOnMarkerClickListener { marker ->
                val i = marker.tag as Int
                val mInflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                // One inflated view is reused for every icon. Each icon is a new bitmap taken
                // right after its text and image are set, so changing the view afterwards does not
                // alter icons already applied.
                val marker2: View = mInflater.inflate(R.layout.custom_marker_count_stock, null)

                val tvProductStock = marker2.findViewById(R.id.tvProductStock) as TextView
                val bgNumber = marker2.findViewById(R.id.imgBackground) as ImageView
                val imgMarker = marker2.findViewById(R.id.imgMarker) as ImageView
                var markerVector: BitmapDescriptor
                for (item in markerList) {
                    if (item != marker) {
                        val y = item.tag as Int
                        bgNumber.setImageResource(R.drawable.round_button_accent)
                        tvProductStock.text = storesList[y].stock.toDouble().toInt().toString()

                        when (storesList[y].storeBrand.toUpperCase()) {
                            "IXTETEC" -> {
                                imgMarker.setImageResource(R.drawable.ic_marker_ixtetec)
                            }
                            "ADDIDAS" -> {
                                imgMarker.setImageResource(R.drawable.ic_marker_addidas)
                            }
                            "CALZASPORT" -> {
                                imgMarker.setImageResource(R.drawable.ic_marker_calzasport)
                            }
                            "CALZAKIDS" -> {
                                imgMarker.setImageResource(R.drawable.ic_marker_calzakids)
                            }
                            "CALZA COMFORT" -> {
                                imgMarker.setImageResource(R.drawable.ic_marker_confort)
                            }
                            "KELDER" -> {
                                imgMarker.setImageResource(R.drawable.ic_marker_kelder)
                            }
                            "URBANNA" -> {
                                imgMarker.setImageResource(R.drawable.ic_marker_urbanna)
                            }
                            "FLEXI" -> {
                                imgMarker.setImageResource(R.drawable.ic_marker_flexi)
                            }
                            "CALZAPATO" -> {
                                imgMarker.setImageResource(R.drawable.ic_marker_ixtetec)
                            }
                            "ADIDAS" -> {
                                imgMarker.setImageResource(R.drawable.ic_marker_addidas)
                            }
                            else -> {
                                imgMarker.setImageResource(R.drawable.ic_marker_ixtetec)
                            }
                        }
                        markerVector = BitmapDescriptorFactory.fromBitmap(
                            createDrawableFromView(
                                marker2
                            )
                        )
                        item.setIcon(markerVector)
                    }
                }

                when (storesList[i].storeBrand.toUpperCase()) {
                    "IXTETEC" -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_ixtetec)
                    }
                    "ADDIDAS" -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_addidas)
                    }
                    "CALZASPORT" -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_calzasport)
                    }
                    "CALZAKIDS" -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_calzakids)
                    }
                    "CALZA COMFORT" -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_confort)
                    }
                    "KELDER" -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_kelder)
                    }
                    "URBANNA" -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_urbanna)
                    }
                    "FLEXI" -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_flexi)
                    }
                    "CALZAPATO" -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_ixtetec)
                    }
                    "ADIDAS" -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_addidas)
                    }
                    else -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_ixtetec)
                    }
                }
                bgNumber.setImageResource(R.drawable.round_button_blue)
                tvProductStock.text = storesList[i].stock.toDouble().toInt().toString()
                markerVector = BitmapDescriptorFactory.fromBitmap(createDrawableFromView(marker2))
                marker.setIcon(markerVector)

                // store feeds the call and share buttons.
                store = storesList[i]

                findViewById<TextView>(R.id.tvStock)?.text = TextUtils.concat(
                    Utilities().generateSpannableBlack(this, "Disponibilidad: "),
                    Utilities().generateSpannableAccent(this, storesList[i].stock.toDouble().toInt().toString())
                )

                findViewById<TextView>(R.id.tvStoreName)?.text = TextUtils.concat(
                    Utilities().generateSpannableBlack(this, "Nombre: "),
                    Utilities().generateSpannableGray(this, storesList[i].storeName)
                )

                var completeAddress = ""
                try {
                    // The interior number is added in parentheses only when it is non-empty; e.g.
                    // street "Main", exterior "12" and interior "B" give "Main #12 (B)". Any
                    // exception leaves the address empty.
                    val interiorNumber = if (storesList[i].storeInteriorNumber.length > 0) " (${storesList[i].storeInteriorNumber})" else ""
                    completeAddress = TextUtils.concat(
                        storesList[i].storeStreet + " #" + storesList[i].storeExteriorNumber + interiorNumber,
                        "\n",
                        storesList[i].storeLocation,
                        "\n",
                        storesList[i].storeCity + ", " + storesList[i].storeState + "\n",
                        "C.P. " + storesList[i].storeZipCode
                    ).toString()
                } catch (e: Exception) {
                }

                findViewById<TextView>(R.id.tvAddress)?.text = TextUtils.concat(
                    Utilities().generateSpannableBlack(this, "Dirección: "),
                    Utilities().generateSpannableGray(this, completeAddress)
                )

                findViewById<TextView>(R.id.tvPhone)?.text = TextUtils.concat(
                    Utilities().generateSpannableBlack(this, "Teléfono: "),
                    Utilities().generateSpannableGray(this, Utilities().formatPhone(storesList[i].storePhone))
                )

                findViewById<LinearLayout>(R.id.llInfoContainer)?.visibility = View.VISIBLE
                // Returning false lets the map also run its default marker behavior, which centers
                // on the marker and shows its info window.
                return@setOnMarkerClickListener false
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post(object : Runnable {
                override fun run() {
                    Snackbar.make(
                        findViewById(android.R.id.content),
                        getString(R.string.unexpected_error),
                        Snackbar.LENGTH_SHORT
                    ).show()
                    finish()
                }
            })
            return
        }
    }

    /**
     * Maps the chosen label back to a raw size through the parallel measurements and sizes lists,
     * then refilters the stock and redraws the markers. The first callback only clears firstTime.
     */
    inner class SpinnerSizesOnItemSelectedListener : Activity(), AdapterView.OnItemSelectedListener {
        override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
            // position indexes allSizes, so this is the shown label, which may be a measurement;
            // e.g. label "B" at measurements index 1 maps back to sizes[1].
            selectedSize = allSizes[position]
            if (!firstTime) {
                var iteration = -1
                for (item in measurements) {
                    iteration++
                    if (item == selectedSize) {
                        selectedSize = sizes[iteration]
                    }
                }
                // Order matters: setLocations first refilters stock for the new size, then
                // startLocalization rebuilds storesList and the markers from it.
                setLocations()
                startLocalization()
            }
            firstTime = false
        }

        override fun onNothingSelected(adapterView: AdapterView<*>) {

        }

    }

    /**
     * Checked before calling; makeCall checks again right before it starts the call.
     */
    private fun checkCallPermission(): Boolean {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestCallPermission(requestCode: Int) {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), requestCode)
    }

    /**
     * ACTION_CALL dials straight away and needs CALL_PHONE, so the intent is started only when
     * that permission is held; store must already be set by a marker tap.
     */
    private fun makeCall() {
        val callIntent = Intent(Intent.ACTION_CALL).apply {
            data = Uri.parse("tel:${store!!.storePhone}")
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            startActivity(callIntent)
        }
    }

    /**
     * Both fine and coarse location must be granted here, whereas onMapReady returns only when
     * both are denied.
     */
    private fun checkPermission(): Boolean {
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
    }

    private fun requestPermission() {
        requestPermissions(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ),
            REQUEST_LOCATION
        )
    }

    /**
     * Renders a detached view to a bitmap. The screen sizes are passed as raw measure specs; a
     * plain pixel count has zero mode bits, so each spec reads as UNSPECIFIED and the view takes
     * its wrap-content size. That size then sets the dimensions of the ARGB_8888 bitmap the view
     * is drawn into.
     */
    private fun createDrawableFromView(view: View): Bitmap {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        view.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels)
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels)
        view.buildDrawingCache()
        val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == REQUEST_LOCATION) {
            // Map loading resumes only when both requested location permissions are granted;
            // otherwise the permission message is shown and the activity finishes.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                try {
                    mapFragment.getMapAsync(this)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
            } else {
                val mainHandler = Handler(Looper.getMainLooper())
                mainHandler.post(object : Runnable {
                    override fun run() {
                        Snackbar.make(
                            findViewById(android.R.id.content),
                            R.string.permissionLocation,
                            Snackbar.LENGTH_SHORT
                        ).show()
                        finish()
                    }
                })
            }
        } else if (requestCode == CALL_REQUEST_CODE) {
            // A granted call permission completes the pending call to the last tapped store.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                makeCall()
            }
        }
    }
}
