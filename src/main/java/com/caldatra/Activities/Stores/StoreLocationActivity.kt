/*
 * Shows a single store passed in as JSON under the "store" extra: its address and phone, a share
 * action, a brand logo and a map centred on the store with a type-specific marker. onCreate must
 * parse the store before anything else, because getInfo and onMapReady both read it. The map is
 * requested only when Play services reports success, and onMapReady later fills mMap. Calling
 * follows a permission round trip: a tap checks CALL_PHONE, requests it with CALL_REQUEST_CODE if
 * missing, and onRequestPermissionsResult places the call once it is granted.
 */
package com.caldatra.Activities.Stores

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Network.StoreResponse
import com.caldatra.R
import com.caldatra.Utils.Session
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class StoreLocationActivity : AppCompatActivity(), OnMapReadyCallback {

    /**
     * Assigned only in onMapReady, and only read inside that callback.
     */
    private lateinit var mMap: GoogleMap
    /**
     * Filled from the intent JSON in onCreate; every other method reads it, so it must be set
     * first.
     */
    private lateinit var store: StoreResponse
    /**
     * Sent with the CALL_PHONE request and matched in onRequestPermissionsResult to resume the
     * call.
     */
    private val CALL_REQUEST_CODE = 101
    private val session = Session()
    private var mFirebaseAnalytics: AppFirebaseAnalytics = AppFirebaseAnalytics()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_location)
        val bundle = intent.extras
        val dataStore = bundle?.getString("store")
        // The anonymous TypeToken subclass carries the StoreResponse type for Gson.
        store = Gson().fromJson(dataStore, object : TypeToken<StoreResponse>(){}.type)
        // Must run before getAnalyticsId on the next line, which reads from the session.
        session.init(this)
        mFirebaseAnalytics.init(this, session.getAnalyticsId(), "Module_StoresList")
        setToolbar()
        getInfo()
        try {
            // Any status other than SUCCESS skips the map and shows Play services' own error
            // dialog with request code 10.
            val statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(applicationContext)
            if (statusCode == ConnectionResult.SUCCESS) {
                // getMapAsync returns at once; onMapReady is called back later with the map.
                val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
                mapFragment.getMapAsync(this)
            } else {
                GooglePlayServicesUtil.getErrorDialog(statusCode, this, 10).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Posting to the main looper defers the snackbar and finish() until onCreate has
            // returned.
            val mainHandler = Handler(Looper.getMainLooper())
            // Shows the error and closes the screen
            mainHandler.post(object : Runnable {
                override fun run() {
                    Snackbar.make(findViewById(android.R.id.content),
                            getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
                    finish()
                }
            })
        }
    }

    private fun getInfo() {
        val nameStore = findViewById<TextView>(R.id.tvNameStore)
        val tvStreetNumber = findViewById<TextView>(R.id.tvStreetNumber)
        val tvLocationZipCode = findViewById<TextView>(R.id.tvLocationZipCode)
        val tvMunicipalityState = findViewById<TextView>(R.id.tvMunicipalityState)
        val tvPhone = findViewById<TextView>(R.id.tvPhone)
        val imgTypeStore = findViewById<ImageView>(R.id.imgTypeStore)
        val imgPhone = findViewById<ImageView>(R.id.imgPhone)
        val imgShare = findViewById<ImageView>(R.id.imgShare)

        var urlTypeStore = ""

        // Builds an optional suffix, e.g. interiorNumber "3B" gives " int 3B", so the street line
        // reads "Main 120 int 3B"; an empty value adds nothing.
        val interiorNumber = if (store.interiorNumber.isNotEmpty()) " int " + store.interiorNumber else ""

        nameStore.text = store.name + ""
        tvStreetNumber.text = "${store.street} ${store.exteriorNumber}$interiorNumber"
        tvLocationZipCode.text = "${store.location} CP ${store.zip}"
        tvMunicipalityState.text = "${store.municipality}, ${store.state}"
        tvPhone.text = "Teléfono: ${store.phone}"

        // A phone that is empty or only whitespace hides both the text and the call icon, so no
        // call can start without a number.
        tvPhone.visibility = if (store.phone.trim() == "") View.GONE else View.VISIBLE
        imgPhone.visibility = if (store.phone.trim() == "") View.GONE else View.VISIBLE

        // Without permission the first tap only asks for it; the call itself is then placed from
        // onRequestPermissionsResult.
        imgPhone.setOnClickListener {
            if (checkCallPermission()) {
                makeCall(store.phone)
            } else {
                requestCallPermission(CALL_REQUEST_CODE)
            }
        }

        imgShare.setOnClickListener {
            // The shared text is the name, a phone line and a map link built from the store's lat
            // and lng; the chooser is titled with the store type.
            var message = store.name
            message += "\n" + "Teléfono: ${store.phone} \n"
            message += "Ubicación: http://maps.google.com/maps?q=${store.lat},${store.lng}"
            val intent = Intent(android.content.Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(android.content.Intent.EXTRA_TEXT, message)
            startActivity(Intent.createChooser(intent, store.storeType))
        }

        // Store type logo by business unit code
        when (store.businessUnit!!.code) {
            // Codes 1 and 8 map to the same logo; any unlisted code leaves urlTypeStore at its
            // initial value.
            1 -> urlTypeStore = "https://images.example/store-types/brand1.png"
            2 -> urlTypeStore = "https://images.example/store-types/brand2.png"
            3 -> urlTypeStore = "https://images.example/store-types/brand3.png"
            4 -> urlTypeStore = "https://images.example/store-types/brand4.png"
            8 -> urlTypeStore = "https://images.example/store-types/brand1.png"
            9 -> urlTypeStore = "https://images.example/store-types/brand9.png"
            10 -> urlTypeStore = "https://images.example/store-types/brand10.png"
            11 -> urlTypeStore = "https://images.example/store-types/brand11.png"
            12 -> urlTypeStore = "https://images.example/store-types/brand12.png"
        }

        // Caches on disk, centre-crops into the ImageView and shows the splash drawable while
        // loading.
        val requestOptions = RequestOptions()
        requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL)
        requestOptions.centerCrop()
        requestOptions.placeholder(R.drawable.ic_splash)
        Glide.with(this)
                .load(urlTypeStore)
                .apply(requestOptions)
                .into(imgTypeStore)
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        // Runs only after getMapAsync from onCreate, by which time store is already parsed.
        mMap = googleMap!!
        val context = this
        // Setting isMyLocationEnabled throws SecurityException unless fine or coarse location is
        // granted. With neither granted only the my-location layer is skipped; the camera still
        // moves and the store marker is still added.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.isMyLocationEnabled = true
        }

        val lat = store.lat
        val lng = store.lng
        val storeLatLng = LatLng(lat, lng)
        // Jumps straight to the store's coordinates at zoom 16, with no animation.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(storeLatLng, 16f))

        // All nine descriptors are built, but only one is chosen below; markerDefault uses the
        // same drawable as markerIxtetec.
        val markerKelder = getBitmapDescriptor(context, R.drawable.ic_marker_kelder)
        val markerIxtetec = getBitmapDescriptor(context, R.drawable.ic_marker_ixtetec)
        val markerUrbanna = getBitmapDescriptor(context, R.drawable.ic_marker_urbanna)
        val markerAdidas = getBitmapDescriptor(context, R.drawable.ic_marker_addidas)
        val markerCalzaComfort = getBitmapDescriptor(context, R.drawable.ic_marker_confort)
        val markerCalzaSport = getBitmapDescriptor(context, R.drawable.ic_marker_calzasport)
        val markerCalzaKids = getBitmapDescriptor(context, R.drawable.ic_marker_calzakids)
        val markerDefault = getBitmapDescriptor(context, R.drawable.ic_marker_ixtetec)
        val markerFlexi = getBitmapDescriptor(context, R.drawable.ic_marker_flexi)

        var icon: BitmapDescriptor? = null

        // Marker icon by store type
        when (store.storeType) {
            "Calzapato", "Calzado" -> icon = markerIxtetec
            "kelder", "KELDER", "Kelder" -> icon = markerKelder
            "Adidas", "ADIDAS", "Addidas", "ADDIDAS" -> icon = markerAdidas
            "CalzaSport" -> icon = markerCalzaSport
            "Urbanna" -> icon = markerUrbanna
            "Calza Comfort" -> icon = markerCalzaComfort
            "CalzaKids" -> icon = markerCalzaKids
            "Flexi" -> icon = markerFlexi
            else -> icon = markerDefault
        }
        // The type match is exact and case-sensitive, so only the spellings listed get a brand
        // marker and everything else gets markerDefault.
        mMap.addMarker(MarkerOptions()
                .position(storeLatLng)
                .title(store.name)
                .icon(icon))
    }

    private fun setToolbar() {
        // Installs the toolbar as the action bar; the back arrow set here is handled as
        // android.R.id.home in onOptionsItemSelected.
        val toolbar = findViewById<View>(R.id.main_toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        supportActionBar?.title = "Ubicación"
    }

    /**
     * Shared by the icon's click handler, which uses it to decide between calling and requesting
     * permission.
     */
    private fun checkCallPermission(): Boolean {
        val callPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
        return callPermission == PackageManager.PERMISSION_GRANTED
    }

    private fun requestCallPermission(requestCode: Int) {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), requestCode)
    }

    /**
     * ACTION_CALL dials directly instead of opening the dialer, so permission is checked again
     * here; without it the method does nothing.
     */
    private fun makeCall(phone: String?) {
        val intent = Intent(Intent.ACTION_CALL)
        intent.data = Uri.parse("tel:$phone")
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            startActivity(intent)
        }
    }

    /**
     * Rasterises a drawable at its intrinsic size into an ARGB_8888 bitmap for use as a map marker
     * icon, e.g. a 48x64 drawable gives a 48x64 bitmap; it returns null when the resource yields
     * no drawable.
     */
    private fun getBitmapDescriptor(context: Context, id: Int): BitmapDescriptor? {
        val vectorDrawable: Drawable?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            vectorDrawable = context.getDrawable(id)
        } else {
            vectorDrawable = ContextCompat.getDrawable(context, id)
        }
        if (vectorDrawable != null) {
            val h = vectorDrawable.intrinsicHeight
            val w = vectorDrawable.intrinsicWidth
            vectorDrawable.setBounds(0, 0, w, h)
            val bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bm)
            vectorDrawable.draw(canvas)
            return BitmapDescriptorFactory.fromBitmap(bm)
        }
        return null
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only one permission is ever requested, so only grantResults[0] is checked; an empty
        // array (request dismissed) places no call.
        if (requestCode == CALL_REQUEST_CODE && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            makeCall(store.phone)
        }
    }

    /**
     * The toolbar's home arrow closes the screen; every other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
