/*
 * Shows a map that either lets the user confirm or adjust the geocoded position of an address, or
 * shows a selected store's position with a marker icon chosen by business unit. onCreate reads the
 * mode and the address or store from intent extras, checks location permissions and Play Services,
 * then requests the map asynchronously. onMapReady geocodes the joined address text and places a
 * marker. In confirm mode, map taps move the marker and update lat/lng, and the confirm button
 * returns them as the activity result. A permission grant arrives in onRequestPermissionsResult,
 * which makes the same map request.
 */
package com.ixtetec.Activities.ConfirmShopping

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.caldatra.Network.AddressResponse
import com.caldatra.Network.ZonesStores
import com.caldatra.R
import com.caldatra.Utils.Utilities
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ConfirmAddressMap : AppCompatActivity(), OnMapReadyCallback {
    private lateinit var mMap: GoogleMap
    private lateinit var mapFragment: SupportMapFragment
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Compared with "CONFIRM_ADDRESS": that value selects confirm mode, and any other value,
     * including null, selects store mode.
     */
    private var mapType: String? = null
    private var address: AddressResponse? = null
    private var store: ZonesStores? = null
    /**
     * Stays null until onMapReady or a tap sets a position; while either is null the confirm
     * button does nothing.
     */
    private var lat: Double? = null
    private var lng: Double? = null
    private var street: String = ""
    private var location: String = ""
    private var zip: String = ""
    private var municipality: String = ""
    private var state: String = ""
    private var exteriorNumber: String = ""
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * recognise this activity's location request.
     */
    private val REQUEST_LOCATION = 1000

    var movePosition = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirm_address_map)
        mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        mapType = this.intent.extras?.getString("mapType")
        // Gson returns null for a null JSON string, so a missing "address" extra leaves address
        // null and triggers the fallback to the separate string extras below.
        address = Gson().fromJson(this.intent.extras?.getString("address"), object : TypeToken<AddressResponse>() {}.type)
        store = Gson().fromJson(this.intent.extras?.getString("store"), object : TypeToken<ZonesStores>() {}.type)
        if (this.address != null) {
            street = address!!.street
            exteriorNumber = address!!.exteriorNumber
            location = address!!.location
            zip = address!!.zip
            municipality = address!!.municipality
            state = address!!.state
        } else {
            // Each missing extra becomes an empty string, so the joined geocoding query can still
            // be built.
            street = intent.extras?.getString("street") ?: ""
            exteriorNumber = intent.extras?.getString("exteriorNumber") ?: ""
            location = intent.extras?.getString("location") ?: ""
            zip = intent.extras?.getString("zip") ?: ""
            municipality = intent.extras?.getString("municipality") ?: ""
            state = intent.extras?.getString("state") ?: ""
        }


        setToolbar()

        // Button that replaces the geocoded marker with the device's last known position.
        findViewById<LinearLayout>(R.id.btnGetCurrentLocation).setOnClickListener {
            setCurrentLocation()
        }

        // Exceptions are reported on a posted Runnable, so the snackbar and finish run after
        // onCreate returns.
        try {
            // Both fine and coarse location must already be granted; otherwise the map is
            // requested later from onRequestPermissionsResult.
            if (checkPermission()) {
                val status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(applicationContext)
                if (status != ConnectionResult.SUCCESS) {
                    // When Play Services is unavailable, only the error dialog is shown: the map
                    // is never requested and the confirm listener is never set.
                    GooglePlayServicesUtil.getErrorDialog(status, this, 10).show()
                } else {
                    mapFragment.getMapAsync(this)
                    setConfirmListener()
                }
            } else {
                requestPermission()
            }

        } catch (e: Exception) {
            e.printStackTrace()
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post(object : Runnable {
                override fun run() {
                    Snackbar.make(findViewById(android.R.id.content), this@ConfirmAddressMap.getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
                    finish()
                }
            })
        }
    }


    private fun setCurrentLocation() {
        try {
            // lastLocation can deliver null when the device has no recent fix, which leads to the
            // error snackbar below.
            fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
                if (!::mMap.isInitialized) return@addOnSuccessListener
                if (location != null) {
                    // Clears the geocoded marker so that only the device marker remains.
                    mMap.clear()
                    var deviceLocation = LatLng(location.latitude, location.longitude)
                    lat = location!!.latitude
                    lng = location.longitude
                    var marker: Marker? = mMap.addMarker(MarkerOptions().position(deviceLocation))
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(deviceLocation, 17.0f))
                    // Replaces the tap listener set in onMapReady, so later taps move this marker
                    // and overwrite lat/lng.
                    mMap.setOnMapClickListener { x ->
                        marker?.remove()
                        lat = x.latitude
                        lng = x.longitude
                        deviceLocation = LatLng(x.latitude, x.longitude)
                        marker = mMap.addMarker(MarkerOptions().position(deviceLocation))
                        mMap.animateCamera(CameraUpdateFactory.newLatLng(deviceLocation), 400, null)
                    }
                } else {
                    Snackbar.make(findViewById(android.R.id.content), "No se pudo obtener tu ubicación actual", Snackbar.LENGTH_SHORT).show()
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            Snackbar.make(findViewById(android.R.id.content), "No se pudo obtener tu ubicación actual", Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * The title depends on mapType, so it must run after mapType is read from the intent.
     */
    private fun setToolbar() {
        val toolbar = findViewById<View>(R.id.main_toolbar) as Toolbar
        setSupportActionBar(toolbar)
        @Suppress("DEPRECATION")
        if (supportActionBar != null)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        if (supportActionBar != null)
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_back)
        if (mapType == "CONFIRM_ADDRESS") {
            if (supportActionBar != null)
                supportActionBar!!.title = "Confirma la dirección"
        } else {
            if (supportActionBar != null)
                supportActionBar!!.title = "Tienda seleccionada"
        }
    }

    private fun setConfirmListener() {
        val btnConfirm = findViewById<Button>(R.id.btnConfirm)
        btnConfirm?.setOnClickListener {
            // In store mode lat/lng are never set and the button is hidden, so this branch is
            // reached only in confirm mode.
            if (lat != null && lng != null) {
                val data = Intent()
                // Coordinates are returned as Double extras "lat" and "lng" with RESULT_OK.
                data.putExtra("lat", lat!!)
                data.putExtra("lng", lng!!)
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        }
    }

    /* Check permissions */
    private fun checkPermission(): Boolean {
        // Returns true only when both permissions are granted. Granting only coarse location still
        // returns false.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermission() {
        requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_LOCATION)
    }

    /* Check response of request */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_LOCATION) {
            // Index 0 is fine location and index 1 is coarse location, in the order
            // requestPermission asks for them. Both must be granted.
            if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                //Permisos concedidos
                try {
                    mapFragment.getMapAsync(this)
                    setConfirmListener()
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            } else {
                // On denial, shows the permission message and closes the activity without a
                // result.
                val mainHandler = Handler(Looper.getMainLooper())
                mainHandler.post(object : Runnable {
                    override fun run() {
                        Snackbar.make(findViewById(android.R.id.content), R.string.permissionLocation, Snackbar.LENGTH_SHORT).show()
                        finish()
                    }
                })
            }
        }
    }


    override fun onMapReady(googleMap: GoogleMap) {
        try {
            mMap = googleMap
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Without any location permission the map is left empty
                return
            }
            // Confirm mode shows the legend and the confirm button. It then geocodes the address
            // fields into the initial marker and lat/lng.
            if (mapType == "CONFIRM_ADDRESS") {
                findViewById<LinearLayout>(R.id.containerLegend).visibility = View.VISIBLE
                findViewById<Button>(R.id.btnConfirm)?.visibility = View.VISIBLE
                // Fields are joined with single spaces, so empty fields leave extra spaces, for
                // example "Main 12  54000  " when location, municipality and state are empty.
                val address = "$street $exteriorNumber $location $zip $municipality $state"
                // If geocoding finds no match, getLocation throws. The catch below then leaves the
                // map without a marker and lat/lng null.
                val coordinates = getLocation(address)
                lat = coordinates[0]
                lng = coordinates[1]
                var currentLocation = LatLng(coordinates[0], coordinates[1])
                var marker: Marker? = mMap.addMarker(MarkerOptions().position(currentLocation))
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 17.0f))
                // Hides the device's own location layer so that only the chosen marker is shown.
                mMap.isMyLocationEnabled = false
                // The lambda captures marker as a var, so each tap removes the previous marker
                // before adding the new one.
                mMap.setOnMapClickListener { x ->
                    marker?.remove()
                    currentLocation = LatLng(x.latitude, x.longitude)
                    marker = mMap.addMarker(MarkerOptions().position(currentLocation))
                    lat = x.latitude
                    lng = x.longitude
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(currentLocation), 400, null)
                }

            } else {
                findViewById<Button>(R.id.btnConfirm)?.visibility = View.GONE
                findViewById<LinearLayout>(R.id.containerLegend)?.visibility = View.GONE

                // Store mode requires the "store" extra. A null store throws here and is caught
                // below, leaving an empty map.
                val address = "${store!!.street} ${store!!.exteriorNumber} ${store!!.location} ${store!!.zip} ${store!!.municipality} ${store!!.state}"
                val coordinates = getLocation(address)
                val storeLocation = LatLng(coordinates[0], coordinates[1])
                val util = Utilities()
                // Starts with the default marker drawable, which case 9 keeps.
                var image = util.getBitmapDescriptor(this, R.drawable.ic_marker_kelder)
                val ixtetec = util.getBitmapDescriptor(this, R.drawable.ic_marker_ixtetec)
                val urbanna = util.getBitmapDescriptor(this, R.drawable.ic_marker_urbanna)
                val addidas = util.getBitmapDescriptor(this, R.drawable.ic_marker_addidas)
                val confort = util.getBitmapDescriptor(this, R.drawable.ic_marker_confort)
                val calzasport = util.getBitmapDescriptor(this, R.drawable.ic_marker_calzasport)
                val calzakids = util.getBitmapDescriptor(this, R.drawable.ic_marker_calzakids)
                val nike = util.getBitmapDescriptor(this, R.drawable.ic_marker_ixtetec)
                val flexi = util.getBitmapDescriptor(this, R.drawable.ic_marker_flexi)
                // Maps the business unit code to a marker drawable. Codes 1, 8 and any unlisted
                // code all get the same drawable as the ixtetec value.
                when (store!!.businessUnit!!.code) {
                    1 -> image = ixtetec
                    2 -> image = urbanna
                    3 -> image = confort
                    4 -> image = addidas
                    8 -> image = ixtetec
                    9 -> image = image
                    10 -> image = calzakids
                    11 -> image = calzasport
                    12 -> image = flexi
                    else -> image = nike
                }
                // The store marker is fixed: no tap listener is set in this mode.
                mMap.addMarker(MarkerOptions().position(storeLocation).icon(image))
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(storeLocation, 17.0f))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The toolbar up arrow returns RESULT_CANCELED with an empty Intent, so the caller
                // receives no coordinates.
                setResult(Activity.RESULT_CANCELED, Intent())
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**************************  GET LOCATION FROM ADDRESS   ***********************************************/
    private fun getLocation(address: String): DoubleArray {
        // Geocodes the address text and returns {latitude, longitude} of the first match only,
        // since at most one result is requested.
        var locat = doubleArrayOf(0.0, 0.0)
        val geoCoder = Geocoder(this)
        // A null result fails here, and an empty list fails at index 0 below. Callers rely on the
        // catch in onMapReady.
        val listAddress: List<Address> = geoCoder.getFromLocationName(address, 1)!!
        locat[0] = listAddress[0].latitude
        locat[1] = listAddress[0].longitude
        return locat
    }
}
