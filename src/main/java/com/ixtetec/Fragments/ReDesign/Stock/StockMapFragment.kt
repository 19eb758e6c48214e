/*
 * Shows on a map the stores that hold one product in a chosen size, with a detail panel for the
 * store whose marker is tapped. Stock arrives as JSON in the fragment's arguments. setLocations
 * narrows it to the selected size. Once the map is ready, getStores fetches every store, and
 * startLocalization pairs stores with stock rows by branch, draws one marker per pair and fits the
 * camera to them. The fields stock, responseStores, storesList and markerList are shared state:
 * each marker's tag is its index in storesList, so the two lists are rebuilt together. Size
 * changes from the host arrive through passDataToFragment.
 */
package com.ixtetec.Fragments.ReDesign.Stock

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.ixtetec.Adapters.ReDesign.StockListAdapter
import com.ixtetec.Interfaces.ReDesign.FragmentCommunicator
import com.caldatra.Clases.StoreItemStock
import com.caldatra.Network.AdminServices
import com.caldatra.Network.RetrofitClient
import com.caldatra.Network.StockResponse
import com.caldatra.Network.StoreResponse
import com.caldatra.R
import com.caldatra.Utils.Session
import com.caldatra.Utils.Utilities
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Takes an optional argument bundle at construction and stores it as the fragment's arguments in
 * the init block. Deprecation warnings are suppressed for calls such as fragmentManager,
 * onActivityCreated and GooglePlayServicesUtil.
 */
@Suppress("DEPRECATION")
class StockMapFragment(extras: Bundle? = null) : Fragment() , OnMapReadyCallback, FragmentCommunicator {

    private var myLocation: Location? = null
    /**
     * Assigned only in onMapReady. running becomes true only inside startLocalization, which runs
     * after that, so init reaches this field only once it is set.
     */
    private lateinit var mMap: GoogleMap
    private var fusedLocationClient: FusedLocationProviderClient? = null
    private var mapFragment: SupportMapFragment? = null

    private var productId: String? = null
    private var itemDescription: String? = null
    /**
     * Full, unfiltered stock parsed from the arguments. setLocations always filters from this
     * list, so earlier filters never narrow later ones.
     */
    private var allStock: MutableList<StockResponse>? = null
    /**
     * Compared as text against the normalised size label built in setLocations, for example "7"
     * rather than "7.0".
     */
    private var selectedSize: String? = null
    /**
     * False until startLocalization first runs. It decides whether init redraws the markers or
     * calls start.
     */
    private var running: Boolean = false
    /**
     * Store shown in the detail panel, set by the marker click listener. The share and call
     * buttons dereference it with !!, so they expect a marker to have been tapped first.
     */
    private var store: StoreItemStock? = null
    /**
     * Request code for the phone permission, matched in onRequestPermissionsResult.
     */
    private val CALL_REQUEST_CODE = 101
    /**
     * One entry per store and stock-row pair, with duplicates removed. A marker's tag is its index
     * here.
     */
    private val storesList: MutableList<StoreItemStock> = ArrayList()
    /**
     * Stock rows of the selected size only, rebuilt by setLocations.
     */
    private var stock: MutableList<StockResponse> = ArrayList()
    /**
     * Stores from the last successful request, kept so a redraw for a new size needs no second
     * request.
     */
    var responseStores: MutableList<StoreResponse> = ArrayList()
    /**
     * Request code for the two location permissions, matched in onRequestPermissionsResult.
     */
    private val REQUEST_LOCATION = 1000
    /** Kept as the fragment's arguments, so a fragment that the system recreates has it again. */
    val bundle: Bundle? get() = arguments
    /**
     * Runs at construction, before onCreate reads the values through bundle.
     */
    init { arguments = extras }
    private var productUrl = ""
    /**
     * Size labels collected on the first setLocations call, sorted numerically. Labels listed in
     * sizes are replaced by the matching measurements entry.
     */
    var allSizes: MutableList<String> = ArrayList()
    /**
     * Parallel to sizes: the label at sizes[i] is shown as measurements[i].
     */
    private var measurements: MutableList<String> = ArrayList()
    private var sizes: MutableList<String> = ArrayList()
    /**
     * Limits the size collection in setLocations to its first call.
     */
    private var firstTime = true
    var stockAdapter = StockListAdapter()
    /**
     * Markers in the same order as storesList. They are kept so each redraw can remove the old
     * ones.
     */
    private val markerList: MutableList<Marker> = mutableListOf()
    private val session: Session = Session()
    /**
     * Handle for the store request, cancelled in onDestroy.
     */
    private var storesJob: Job? = null

    /**
     * Called by the host through FragmentCommunicator. The label must use the format setLocations
     * produces, or the filter finds no stock.
     */
    override fun passDataToFragment(size: String) {
        selectedSize = size
        init()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
    }

    /**
     * Before the first draw it calls start. After that it refilters stock and redraws the markers
     * from the cached responseStores, without a new request.
     */
    private fun init(){
        try {
            if (running) {
                setLocations()
                startLocalization()
            } else {
                start()
            }
        } catch (ex: Exception) { ex.printStackTrace() }
    }

    /**
     * Reads the arguments, filters stock, then attaches a map fragment. The map is requested only
     * if location permission is already held.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The block below adds a map fragment and requests the map only when no child with this id
        // is found.
        mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        session.init(context!!)
        productId = bundle?.getString("productId")
        itemDescription = bundle?.getString("itemDescription")
        productUrl = bundle?.getString("productImage") ?: ""
        val gson = Gson()
        // stock and allStock are parsed separately so they are distinct lists. setLocations clears
        // stock, and that must not empty allStock.
        stock = gson.fromJson(bundle?.getString("stock"), object: TypeToken<MutableList<StockResponse>>(){}.type)
        allStock = gson.fromJson(bundle?.getString("stock"), object: TypeToken<MutableList<StockResponse>>(){}.type)
        // sizes and measurements are parallel lists read together in setLocations.
        sizes = gson.fromJson(bundle?.getString("sizes"), object: TypeToken<MutableList<String>>(){}.type)
        measurements = gson.fromJson(bundle?.getString("measurements"), object: TypeToken<MutableList<String>>(){}.type)
        selectedSize = bundle?.getString("selectedSize")

        // Filters before the map exists, so stock already holds the selected size when getStores
        // runs.
        setLocations()

        if (mapFragment == null) {
            try {
                // Adds the map through the manager this fragment belongs to, replacing whatever is
                // in R.id.map.
                val fm: FragmentTransaction = fragmentManager!!.beginTransaction()
                mapFragment = SupportMapFragment.newInstance()
                fm.replace(R.id.map, mapFragment!!).commit()

                // The map is requested only with both location permissions granted and Play
                // services available. Without permission, requestPermission runs and
                // onRequestPermissionsResult calls getMapAsync once access is granted.
                if (checkPermission()) {
                    val availability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context!!)
                    when (availability) {
                        ConnectionResult.SUCCESS -> mapFragment!!.getMapAsync(this)
                        else -> {
                            GooglePlayServicesUtil.getErrorDialog(availability, activity!!, 10).show()
                        }
                    }
                } else requestPermission()

            } catch (ex: Exception) {
                ex.printStackTrace()
                // Posts the snackbar and finish to the main looper, so they run after onCreate
                // returns rather than inside it.
                val mainHandler = Handler(Looper.getMainLooper())
                val myRunnable: Runnable = object : Runnable {
                    override fun run() {
                        Snackbar.make(activity!!.findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
                        activity!!.finish()
                    }
                }
                mainHandler.post(myRunnable)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_stock_map, container, false)
    }

    override fun onDestroy() {
        // Cancelling makes the pending await in getStores throw. getStores catches that and
        // returns, so nothing is drawn after the fragment is gone.
        storesJob?.cancel()
        super.onDestroy()
    }

    /**
     * The view exists by now, so the detail panel buttons can be wired here.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        //CALL BUTTON
        val btnCall = view?.findViewById<ImageView>(R.id.btnCall)
        btnCall?.setOnClickListener {
            if (checkCallPermission()) {
                makeCall()
            } else {
                requestCallPermission(CALL_REQUEST_CODE)
            }
        }

        //SHARE BUTTON, CLOSE DETAIL BUTTON
        val btnShare = view?.findViewById<ImageView>(R.id.btnShare)
        btnShare?.setOnClickListener {
            // Builds the shared text from the selected store's name, phone and a maps link made
            // from its latitude and longitude.
            val storeName = store!!.storeName
            val storePhone = store!!.storePhone
            val storeLat = store!!.storeLat
            val shareBody = "$storeName\n" +
                    "Teléfono: $storePhone \n" +
                    "Ubicación: http://maps.google.com/maps?q=$storeLat,${store!!.storeLong}"
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
            // Uses the store type as the chooser title.
            startActivity(Intent.createChooser(shareIntent, store!!.storeType))
        }

        val btnCloseDetail = view?.findViewById<ImageView>(R.id.btnCloseDetail)
        btnCloseDetail?.setOnClickListener {
            // Hides the detail panel. The next marker click makes it visible again.
            view!!.findViewById<LinearLayout>(R.id.llInfoContainer).visibility = View.GONE
        }
    }

    // Keeps only the stock of the selected size and, the first time, collects the available sizes
    fun setLocations() {
        try {
            val tempList: MutableList<StockResponse> = ArrayList()
            stock!!.clear()
            val tempStock = allStock
            if (!tempStock.isNullOrEmpty()) {
                for (item in tempStock) {
                    // Normalises a numeric size to its label. For example, "7.0" splits into "7"
                    // and "0" and gives "7", while "7.5" stays "7.5". A value with no dot makes
                    // separated[1] throw, and the catch then leaves stock as the cleared list.
                    val separated = item.size.toString().split(".")
                    val t = if (separated[1] == "0") separated[0] else item.size.toString()
                    // A null selectedSize becomes the text "null", which matches no size, so stock
                    // ends empty.
                    if (t == selectedSize.toString()) {
                        tempList.add(item)
                    }
                    // allSizes only grows while firstTime is true, and duplicate sizes are skipped.
                    if (firstTime) {
                        if (!allSizes.contains(t)) allSizes.add(t)
                    }
                }
                if (firstTime) {
                    // Sorted by numeric value, so "9" comes before "10".
                    allSizes.sortBy { it.toDoubleOrNull() }
                    var found = false
                    var indexAll = 0
                    for (i in allSizes) {
                        if (!found)
                            if (i == selectedSize) {
                                found = true
                            }
                        // Replaces a label found in sizes with the measurement at the same
                        // position. With sizes ["7","8"] and measurements ["25","26"], the label
                        // "8" becomes "26". measurements must be at least as long as sizes, or the
                        // lookup throws into the catch.
                        if (measurements.isNotEmpty()) {
                            var indexSize = 0
                            for (j in sizes) {
                                if (i == j) allSizes[indexAll] = measurements[indexSize]
                                indexSize++
                            }
                        }
                        indexAll++
                    }
                    ArrayAdapter(
                            context!!,
                            android.R.layout.simple_spinner_item,
                            allSizes
                    ).also { adapter ->
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    }
                    // Later size changes only refilter; the label list is not rebuilt.
                    firstTime = false
                }
            }
            // Reached only when the loop finishes. On an exception, stock stays as the list
            // cleared above.
            stock = tempList
        } catch(ex: Exception){
            ex.printStackTrace()
        }
    }

    /**
     * Object to Detect Every Event on The Sizes Spinner
     */
    inner class SpinnerSizesOnItemSelectedListener : Activity(),
        OnItemSelectedListener {
        override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
        }

        override fun onNothingSelected(adapterView: AdapterView<*>) {
        }
    }

    /**
     * True only when both fine and coarse location are granted. onMapReady, by contrast, goes on
     * when either one is granted.
     */
    private fun checkPermission(): Boolean {
        return (ContextCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(
            context!!,
            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
    }

    /**
     * The results arrive in onRequestPermissionsResult in this order: fine location at index 0,
     * coarse at index 1.
     */
    private fun requestPermission() {
        requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_LOCATION)
    }

    private fun checkCallPermission(): Boolean {
        return ActivityCompat.checkSelfPermission(context!!, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestCallPermission(requestCode: Int) {
        requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), requestCode)

    }

    /**
     * ACTION_CALL places the call directly. The permission is checked again because this method is
     * reached both from the button and from the permission result.
     */
    private fun makeCall() {
        val callIntent = Intent(Intent.ACTION_CALL)
        callIntent.data = Uri.parse("tel:${store!!.storePhone}")
        if (ActivityCompat.checkSelfPermission(
                context!!,
                Manifest.permission.CALL_PHONE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            startActivity(callIntent)
        }
    }

    /**
     * Runs on the main thread once the map is ready. It stores the map, then loads the stores in a
     * coroutine on the main dispatcher, where await suspends without blocking the UI.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        try {
            mMap = googleMap
            if (ActivityCompat.checkSelfPermission(
                    context!!,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                    context!!,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) return
            mMap.isMyLocationEnabled = false
            // GlobalScope is not tied to the fragment's lifecycle, which is why onDestroy cancels
            // this job.
            storesJob = GlobalScope.launch(Dispatchers.Main) {
                getStores()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Uses two try blocks. A failed or cancelled request returns before any state changes. A
     * failure while pairing stores with stock leaves the markers undrawn.
     */
    private suspend fun getStores() {
        val stores: MutableList<StoreResponse>?
        try{
            val request: Deferred<MutableList<StoreResponse>?> = RetrofitClient.buildService(
                AdminServices::class.java,
                    context!!
            ).getStoresInfo()
            stores = request.await()
        }catch (ex: Exception){
            ex.printStackTrace()
            return
        }
        try {
            responseStores.clear()
            // Keeps the fetched list so startLocalization can redraw for another size without a
            // second request.
            responseStores = stores!!
            for (res in responseStores) {
                if (stock != null) {
                    for (stoc in stock!!) {
                        // Pairs the store with every stock row whose branch its code contains, so
                        // one store can produce several entries.
                        if (res.code.contains(stoc.branch)) {
                            storesList.add(
                                StoreItemStock(
                                    stoc.stock,
                                    res.id,
                                    res.name,
                                    res.phone,
                                    res.street,
                                    res.exteriorNumber,
                                    res.interiorNumber,
                                    res.suburb,
                                    res.zip,
                                    res.municipality,
                                    res.state,
                                    res.lat,
                                    res.lng,
                                    res.storeType,
                                    res.businessUnit!!.name,
                                    0.0f
                                )
                            )
                        }
                    }
                }
            }
            storesList.distinct()
            startLocalization()
        } catch( ex: Exception){
            ex.printStackTrace()
        }
    }

    /**
     * Redraws from scratch. It removes the old markers, rebuilds storesList from responseStores
     * and the current stock, adds a marker per entry, fits the camera and installs the click
     * listener. Tags index storesList, so the list must not change between drawing and a click.
     */
    private fun startLocalization() {
        try{
            // Set first, so later size changes take the redraw path in init even if drawing below
            // fails.
            running = true
            for (m in markerList){
                m.remove()
            }
            markerList.clear()
            storesList.clear()
            for (res in responseStores) {
                if (stock == null) continue
                for (stoc in stock!!) {
                    if (res.code.contains(stoc.branch)) {
                        storesList.add(
                            StoreItemStock(
                                stoc.stock,
                                res.id,
                                res.name,
                                res.phone,
                                res.street,
                                res.exteriorNumber,
                                res.interiorNumber,
                                res.suburb,
                                res.zip,
                                res.municipality,
                                res.state,
                                res.lat,
                                res.lng,
                                res.storeType,
                                res.businessUnit!!.name,
                                0.0f
                            )
                        )
                    }
                }
            }
            // distinct keeps the first of each group of entries that StoreItemStock's equals
            // treats as equal.
            val distinctStores = storesList.distinct()
            storesList.clear()
            storesList.addAll(distinctStores)

            // Becomes each marker's tag, matching the entry's position in storesList.
            var index = 0
            for (store in storesList) {
                val inflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val markerView = inflater.inflate(R.layout.custom_marker_count_stock, null)
                val tvStock = markerView.findViewById<TextView>(R.id.tvProductStock)
                val imgMarker = markerView.findViewById<ImageView>(R.id.imgMarker)
                // Stock is shown as a whole number, truncated. For example, 3.7 becomes "3" and
                // 3.0 becomes "3".
                tvStock.text = (store.stock.toDouble().toInt().toString())

                // The brand is upper-cased, so matching ignores case. Two spellings share one
                // icon, and unknown brands fall back to the default icon.
                when (store.storeBrand!!.toUpperCase()) {
                    "KELDER" -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_kelder)
                    }
                    "IXTETEC" -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_ixtetec)
                    }
                    "ADDIDAS" -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_addidas)
                    }
                    "FLEXI" -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_flexi)
                    }
                    "URBANNA" -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_urbanna)
                    }
                    "ADIDAS" -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_addidas)
                    }
                    "CALZASPORT" -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_calzasport)
                    }
                    "CALZA COMFORT" -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_confort)
                    }
                    "CALZAKIDS" -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_calzakids)
                    }
                    "CALZAPATO" -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_ixtetec)
                    }
                    else -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_ixtetec)
                    }
                }
                // The marker icon is the inflated view rendered to a bitmap by
                // createDrawableFromView.
                val m = mMap.addMarker(
                    MarkerOptions()
                        .position(LatLng(store.storeLat, store.storeLong))
                        .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(markerView)))
                )
                m.tag = index
                markerList.add(m)
                index++
            }
            try {
                // build throws when no marker was included, so an empty result falls to the catch
                // below. Moving to bounds before the map has been laid out also throws there.
                val mapBounds = LatLngBounds.Builder()
                for (marker in markerList){
                    mapBounds.include(marker.position)
                }
                val mBounds = mapBounds.build()
                val cu = CameraUpdateFactory.newLatLngBounds(mBounds, 2)
                mMap.moveCamera(cu)
                // Animates from the fitted zoom to 0.3 levels less, for example from 12.0 to 11.7.
                mMap.animateCamera(
                        CameraUpdateFactory.zoomTo(
                                mMap.cameraPosition.zoom - 0.3f
                        )
                )
            } catch (ex: java.lang.Exception) {
                // With no markers, or when bounds fail, the camera shows a fixed point at zoom 5.
                val latLng = LatLng(25.9280566, -102.826994)
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 5.toFloat()))
            }

            // Setting a click event handler for the map
            mMap.setOnMarkerClickListener { marker ->
                val index = marker.tag as Int
                // One inflated view is reused for every icon drawn in this click. Each field is
                // set again before each render.
                val inflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val markerView = inflater.inflate(R.layout.custom_marker_count_stock, null)
                val tvStock = markerView.findViewById<TextView>(R.id.tvProductStock)
                val imgBackground = markerView.findViewById<ImageView>(R.id.imgBackground)
                val imgMarker = markerView.findViewById<ImageView>(R.id.imgMarker)
                // Redraws every other marker with the accent background and its own stock and
                // brand, which clears the highlight from the previous selection.
                for (m in markerList){
                    if (m != marker) {
                        val localIndex = m.tag as Int
                        imgBackground.setImageResource(R.drawable.round_button_accent)
                        tvStock.text = (storesList[localIndex].stock.toDouble().toInt().toString())
                        when (storesList[localIndex].storeBrand!!.toUpperCase()) {
                            "KELDER" -> {
                                imgMarker.setImageResource(R.drawable.ic_marker_kelder)
                            }
                            "IXTETEC" -> {
                                imgMarker.setImageResource(R.drawable.ic_marker_ixtetec)
                            }
                            "ADDIDAS" -> {
                                imgMarker.setImageResource(R.drawable.ic_marker_addidas)
                            }
                            "FLEXI" -> {
                                imgMarker.setImageResource(R.drawable.ic_marker_flexi)
                            }
                            "URBANNA" -> {
                                imgMarker.setImageResource(R.drawable.ic_marker_urbanna)
                            }
                            "ADIDAS" -> {
                                imgMarker.setImageResource(R.drawable.ic_marker_addidas)
                            }
                            "CALZASPORT" -> {
                                imgMarker.setImageResource(R.drawable.ic_marker_calzasport)
                            }
                            "CALZA COMFORT" -> {
                                imgMarker.setImageResource(R.drawable.ic_marker_confort)
                            }
                            "CALZAKIDS" -> {
                                imgMarker.setImageResource(R.drawable.ic_marker_calzakids)
                            }
                            "CALZAPATO" -> {
                                imgMarker.setImageResource(R.drawable.ic_marker_ixtetec)
                            }
                            else -> {
                                imgMarker.setImageResource(R.drawable.ic_marker_ixtetec)
                            }
                        }
                        m.setIcon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(markerView)))
                    }
                }
                //SET IMAGE DYNAIMCALLY CHANGE IMAGE BACKGROUND AND MARKER
                when (storesList[index].storeBrand!!.toUpperCase()) {
                    "KELDER" -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_kelder)
                    }
                    "IXTETEC" -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_ixtetec)
                    }
                    "ADDIDAS" -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_addidas)
                    }
                    "FLEXI" -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_flexi)
                    }
                    "URBANNA" -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_urbanna)
                    }
                    "ADIDAS" -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_addidas)
                    }
                    "CALZASPORT" -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_calzasport)
                    }
                    "CALZA COMFORT" -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_confort)
                    }
                    "CALZAKIDS" -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_calzakids)
                    }
                    "CALZAPATO" -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_ixtetec)
                    }
                    else -> {
                        imgMarker.setImageResource(R.drawable.ic_marker_ixtetec)
                    }
                }
                // The blue background marks the selected marker.
                imgBackground.setImageResource(R.drawable.round_button_blue)
                tvStock.text = (storesList[index].stock.toDouble().toInt().toString())
                val icon = BitmapDescriptorFactory.fromBitmap(createDrawableFromView(markerView))
                marker.setIcon(icon)
                // Remembered for the share and call buttons.
                store = storesList[index]
                //Set Values at The Detail Section
                var txtStock = view?.findViewById<TextView>(R.id.tvStock)
                if(txtStock!=null){
                    txtStock.text = TextUtils.concat(
                        Utilities().generateSpannableBlack(context!!, "Disponibilidad: "),
                        Utilities().generateSpannableAccent(context!!, "${storesList[index].stock.toDouble().toInt().toString()}")
                    )
                }
                var txtStoreName = view?.findViewById<TextView>(R.id.tvStoreName)
                if(txtStoreName!=null){
                    txtStoreName.text =  TextUtils.concat(
                        Utilities().generateSpannableBlack(context!!, "Nombre: "),
                        Utilities().generateSpannableGray(context!!, storesList[index].storeName)
                    )
                }
                var address = ""
                try{
                    //ADD INTERIOR NUMBER IF EXISTS
                    val interiorNum = if(storesList[index].storeInteriorNumber.length>0) " (${storesList[index].storeInteriorNumber})" else ""
                    address = TextUtils.concat("${storesList[index].storeStreet} #${storesList[index].storeExteriorNumber}$interiorNum","\n", "${storesList[index].storeLocation}","\n",
                            "${storesList[index].storeCity}, ${storesList[index].storeState}\n",
                            "C.P. ${storesList[index].storeZipCode}"
                    ).toString()
                }catch (ex: java.lang.Exception){}
                var txtAddress = view?.findViewById<TextView>(R.id.tvAddress)
                if(txtAddress!=null){
                    txtAddress.text =  TextUtils.concat(
                        Utilities().generateSpannableBlack(context!!, "Dirección: "),
                        Utilities().generateSpannableGray(context!!, address)
                    )
                }
                var txtPhone = view?.findViewById<TextView>(R.id.tvPhone)
                if(txtPhone!=null){
                    txtPhone.text =  TextUtils.concat(
                        Utilities().generateSpannableBlack(context!!, "Teléfono: "),
                        Utilities().generateSpannableGray(context!!, Utilities().formatPhone(storesList[index].storePhone))
                    )
                }
                val llInfoContainer = view?.findViewById<LinearLayout>(R.id.llInfoContainer)
                if(llInfoContainer!=null){
                    llInfoContainer.visibility = View.VISIBLE
                }
                // Returning false lets the map also run its default marker click behaviour, which
                // moves the camera to the marker and shows its info window.
                false
            }
        } catch( ex: Exception){
            ex.printStackTrace()
            // Any failure while drawing shows an error snackbar and finishes the activity.
            val mainHandler = Handler(Looper.getMainLooper())
            val myRunnable: Runnable = object : Runnable {
                override fun run() {
                    Snackbar.make(activity!!.findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
                    activity!!.finish()
                }
            }
            mainHandler.post(myRunnable)
        }
    }

    /**
     * Renders a detached view to a bitmap. It measures with the screen's width and height, lays
     * the view out, and draws it onto an ARGB_8888 bitmap of the measured size. Pixel counts this
     * small have no mode bits set, so they act as UNSPECIFIED measure specs and the view takes its
     * wrap-content size.
     */
    private fun createDrawableFromView(view: View): Bitmap {
        val displayMetrics = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(displayMetrics)
        view.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels)
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels)
        view.buildDrawingCache()
        val bitmap = Bitmap.createBitmap(
            view.measuredWidth,
            view.measuredHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }

    /**
     * Callback Object for Response after Requesting App Permissions
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // The location and call request codes are handled independently.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_LOCATION) {
            // Both fine and coarse location must be granted, read at the positions used by
            // requestPermission.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                try {
                    mapFragment!!.getMapAsync(this)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            } else {
                // If location is refused, a snackbar is shown and the activity finishes, since the
                // map cannot load stores without location permission.
                val mainHandler = Handler(Looper.getMainLooper())
                val myRunnable: Runnable = object : Runnable {
                    override fun run() {
                        Snackbar.make(activity!!.findViewById(android.R.id.content), R.string.permissionLocation, Snackbar.LENGTH_SHORT).show()
                        activity!!.finish()
                    }
                }
                mainHandler.post(myRunnable)
            }
        }
        if (requestCode == CALL_REQUEST_CODE) {
            // Places the call as soon as the permission is granted.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                makeCall()
            }
        }
    }

    /**
     * Called by init before the first draw. With an empty body, a size change at that point only
     * updates selectedSize.
     */
    private fun start() {
    }
}
