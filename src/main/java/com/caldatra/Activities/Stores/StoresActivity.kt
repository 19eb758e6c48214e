/*
 * Shows nearby stores, sorted by distance from the device's last known location, with a spinner
 * that filters them by municipality. onCreate checks location permissions. When they are granted,
 * it reads the last location and then runs getInfo on the main thread, which loads the stores,
 * fills the spinner and binds the list. Otherwise it asks for them, and onRequestPermissionsResult
 * either repeats that path or shows a snackbar and closes the screen. Taps on a store row come
 * back through onStoreClick, which opens the map screen, places a call or shares the store.
 * myLocation must be set before getInfo runs, because every sort measures distance to it.
 */
package com.caldatra.Activities.Stores

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.caldatra.Adapters.StoresAdapter
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Interfaces.OnStoreClick
import com.caldatra.Network.AdminServices
import com.caldatra.Network.RetrofitClient
import com.caldatra.Network.StoreResponse
import com.caldatra.R
import com.caldatra.Utils.InstanceConfig
import com.caldatra.Utils.Session
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_stores.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class StoresActivity : AppCompatActivity(), OnStoreClick {

    /**
     * Assigned only after location permission is granted, in onCreate or in the permission
     * callback. Reading it earlier throws.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    private var locationManager: LocationManager? = null
    /**
     * Set only inside the lastLocation success listener, just before getInfo is launched. If the
     * last location is null, the listener returns early, getInfo never runs and the list stays
     * empty.
     */
    lateinit  var myLocation: Location

    private var spinnerPlace: Spinner? = null

    /**
     * The two request codes let onRequestPermissionsResult tell the location request apart from
     * the call request.
     */
    private val REQUEST_LOCATION = 1000
    private val CALL_REQUEST_CODE = 101

    private val session = Session()
    private val instanceConfig = InstanceConfig()
    private var mFirebaseAnalytics = AppFirebaseAnalytics()

    /**
     * Keeps the number of the last store whose call option was tapped, so makeCall can still use
     * it after the call-permission dialog returns.
     */
    private var storePhone: String = ""

    /**
     * Full list from the service. Spinner position 0 shows it whole, and the other positions build
     * filtered copies from it.
     */
    var storesList: MutableList<StoreResponse> = ArrayList()
    /**
     * A single adapter instance is refilled and reattached on every display change.
     */
    val mAdapter = StoresAdapter()

    // Store list place
    private val placeList: MutableList<String> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stores)
        setToolbar()

        // Session is initialised before getAnalyticsId is read on the next call.
        session.init(this)
        instanceConfig.init(this)
        mFirebaseAnalytics.init(
            this,
            session.getAnalyticsId(),
            "Module_StoresList"
        )

        spinnerPlace = findViewById(R.id.spnPlace)

        // Both fine and coarse location must be granted; if either is missing, both are requested
        // again.
        if (checkPermission()) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
            fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                myLocation = Location(location ?: return@addOnSuccessListener)
                // Runs on the main dispatcher because getInfo changes views directly.
                GlobalScope.launch(Dispatchers.Main) {
                    getInfo()
                }
            }
        } else {
            requestPermission()
        }
    }


    private fun setToolbar() {
        setSupportActionBar(findViewById(R.id.main_toolbar))
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_back)
            title = "Ubica tu tienda"

        }
    }


    /**
     * Suspends while the store list is fetched, then builds the spinner entries and shows every
     * store sorted nearest first. Any exception hides the progress bar and shows whatever list is
     * already bound.
     */
    suspend fun getInfo() {
        try {
            progressBar?.visibility = View.VISIBLE
            rvStores?.visibility = View.GONE

            // The instance uuid is handed to the service builder, and await suspends until the
            // response or an error arrives.
            val sortedStores: MutableList<StoreResponse> = instanceConfig.uuid.let {
                val storeService = RetrofitClient.buildService(AdminServices::class.java, it)
                val storesReponse = storeService.getStoresInfo()
                storesReponse.await().toMutableList()
            }
            // Index 0 is a prompt, not a place; the listener treats position 0 as "show all
            // stores".
            placeList.add("SELECCIONE UNA PLAZA")
            sortedStores.forEach {
                // Keeps each municipality once, in first-seen order. For example, stores in A, B,
                // A give the entries prompt, A, B.
                if (!placeList.contains(it.municipality)) placeList.add(it.municipality)
            }

            storesList = sortedStores

            val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, placeList)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinnerPlace?.adapter = adapter

            var selectedPlace: String

            // Each selection rebuilds the adapter contents and reattaches the layout manager and
            // adapter to the RecyclerView.
            spinnerPlace?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    if(position != 0) {
                        selectedPlace = parent.getItemAtPosition(position).toString()
                        // Filters by exact string equality of municipality against the selected
                        // spinner text.
                        val newStoresList: MutableList<StoreResponse> = mutableListOf()
                        storesList.forEach {
                            if(it.municipality == selectedPlace) {
                                newStoresList += it
                            }
                        }

                        // The sort key is the straight-line distance in meters from the store to
                        // myLocation. For example, stores 2500 m and 800 m away are shown with the
                        // 800 m store first. The Location object here only carries coordinates.
                        newStoresList.sortBy {
                            val store = Location("")
                            store.latitude = it.lat
                            store.longitude = it.lng
                            store.distanceTo(myLocation)
                        }

                        // Passes the filtered list, this activity and myLocation to the adapter
                        // before it is reattached.
                        mAdapter.StoresAdapter(newStoresList, this@StoresActivity, myLocation)
                        rvStores.setHasFixedSize(true)
                        rvStores.layoutManager = LinearLayoutManager(this@StoresActivity)
                        rvStores.adapter = mAdapter
                    } else {
                        // Sorts the full list in place, so storesList itself stays in distance
                        // order after this.
                        storesList.sortBy {
                            val store = Location("")
                            store.latitude = it.lat
                            store.longitude = it.lng
                            store.distanceTo(myLocation)
                        }

                        mAdapter.StoresAdapter(storesList, this@StoresActivity, myLocation)
                        rvStores.setHasFixedSize(true)
                        rvStores.layoutManager = LinearLayoutManager(this@StoresActivity)
                        rvStores.adapter = mAdapter
                    }
                }

                override fun onNothingSelected(view: AdapterView<*>?) {
                }
            }

            // First display, before any spinner choice: all stores, nearest first.
            storesList.sortBy {
                val store = Location("")
                store.latitude = it.lat
                store.longitude = it.lng
                store.distanceTo(myLocation)
            }

            mAdapter.StoresAdapter(storesList, this, myLocation)
            rvStores.setHasFixedSize(true)
            rvStores.layoutManager = LinearLayoutManager(this)
            rvStores.adapter = mAdapter

            progressBar?.visibility = View.GONE
            rvStores?.visibility = View.VISIBLE
        } catch (e: Exception) {
            e.printStackTrace()
            progressBar?.visibility = View.GONE
            rvStores?.visibility = View.VISIBLE
        }
    }

    private fun checkPermission(): Boolean {

        // True only when both location permissions are granted.
        return (ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
                &&
                (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED))
    }

    private fun requestPermission() {

        this.requestPermissions ( arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION ),
            REQUEST_LOCATION)
    }

    private fun checkCallPermission(): Boolean {
        return ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.CALL_PHONE
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestCallPermission(requestCode: Int) {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.CALL_PHONE), requestCode
        )
    }

    /**
     * Rechecks CALL_PHONE because this is reached both from a tap and from the permission
     * callback. ACTION_CALL dials at once instead of opening the dialer.
     */
    private fun makeCall() {
        val callIntent = Intent(Intent.ACTION_CALL)
        callIntent.data = Uri.parse("tel:$storePhone")

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            startActivity(callIntent)
        }
    }

    /**
     * option 1 opens the store's location screen, 2 calls the store and 3 shares it as text; any
     * other value does nothing.
     */
    override fun onStoreClick(stores: StoreResponse, option: Int) {
        when (option) {
            1 -> {
                val intent = Intent(this, StoreLocationActivity::class.java)
                // The store is serialized to JSON under the key "store" so the next activity can
                // read it as a string extra.
                intent.putExtra("store", Gson().toJson(stores))
                startActivity(intent)
            }
            2 -> {
                // Saved before the permission check so the call can still be placed from
                // onRequestPermissionsResult.
                storePhone = stores.phone
                if (checkCallPermission()) {
                    makeCall()
                } else {
                    requestCallPermission(CALL_REQUEST_CODE)
                }
            }
            3 -> {
                // Shared text holds the name, the phone and a maps link built from the store's lat
                // and lng.
                val msg = stores.name +
                        "\nTeléfono: ${stores.phone}" +
                        " \nUbicación: http://maps.google.com/maps?q=${stores.lat},${stores.lng}"
                val sendIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, msg)
                    type = "text/plain"
                }
                // The chooser title is the store's storeType.
                val shareIntent = Intent.createChooser(sendIntent, stores.storeType)
                startActivity(shareIntent)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_stores_map, menu)
        val menuItem = menu.findItem(R.id.nav_changeView)

        /*Cambiar color a item*/
        val s = SpannableString("Ver mapa")
        // The span covers the whole label, so all of "Ver mapa" takes the accent color.
        s.setSpan(ForegroundColorSpan(resources.getColor(R.color.colorAccent)), 0, s.length, 0)
        menuItem.title = s

        // Tapping "Ver mapa" just closes this screen. Returning false lets the normal menu
        // handling go on afterwards.
        menuItem.setOnMenuItemClickListener {
            finish()
            false
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar back arrow closes the activity.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode){
            // Result indexes follow the order used in requestPermission: 0 is fine location and 1
            // is coarse. Both must be granted to go on.
            REQUEST_LOCATION ->
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
                    fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                        myLocation = Location(location ?: return@addOnSuccessListener)
                        GlobalScope.launch(Dispatchers.Main) {
                            getInfo()
                        }
                    }
                }
                else {
                    // Shows the missing-permission message, then closes the screen 3000 ms later,
                    // both posted on the main looper.
                    val mainHandler = Handler(Looper.getMainLooper())
                    mainHandler.post(object : Runnable {
                        override fun run() {
                            Snackbar.make(findViewById(android.R.id.content), R.string.permissionLocation, Snackbar.LENGTH_SHORT).show()
                            mainHandler.postDelayed({ finish() }, 3000)
                        }
                    })
                }

            CALL_REQUEST_CODE ->
                if (grantResults.isNotEmpty() &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Places the call to the storePhone saved when the call option was tapped.
                    makeCall()
                }
        }
    }
}
