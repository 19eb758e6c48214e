/*
 * Shows live tracking of one order, found by the "folio" extra: it asks for the map
 * asynchronously, opens a Socket.IO connection registered with the folio and the session code, and
 * loads the order's tracking detail with Retrofit on the main thread. The map and the order info
 * can arrive in either order, so setCustomerLocation runs after both and does nothing until the
 * map exists. Socket events move the dealer pin, light one of four status steps and toggle the
 * delivery-type label, each on the UI thread. Step 4 opens the rating screen once, and the rating
 * screen's outcome decides this screen's result before it finishes.
 */
package com.ixtetec.Activities.AccountOptions.Orders

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat

import com.caldatra.Activities.AccountOptions.Orders.OrderDetailActivity
import com.caldatra.Network.AdminServices
import com.caldatra.Network.RetrofitClient
import com.caldatra.R
import com.caldatra.Utils.Session
import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.IO
import com.github.nkzawa.socketio.client.Socket
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.snackbar.Snackbar

import java.net.URISyntaxException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject

class TrackingActivity : AppCompatActivity(), OnMapReadyCallback {
    private lateinit var mMap: GoogleMap
    private lateinit var markerPinCustomer: BitmapDescriptor
    private lateinit var markerPinDealer: BitmapDescriptor
    /**
     * Stays 0.0 until getOrderInfo finds an address latitude; setDealerLocation puts the customer
     * pin here on every tracking event.
     */
    private var destinationLat = 0.0
    private var destinationLng = 0.0
    /**
     * Stays null when the tracking URL fails to parse, so every later use goes through the safe
     * call or the try block.
     */
    private var mSocket: Socket? = null
    private var orderId = 0
    private val LOCATION_REQUEST_CODE = 101
    private val RATE_DEALER = 200
    private val markerList = ArrayList<Marker>()
    private var firstEntry = true
    private var orderFolio = ""
    private var fullName = ""
    private var photoUrl = ""
    private val session = Session()
    /**
     * Set by getOrderInfo once orderId, fullName and photoUrl hold server values;
     * setActivePipeline needs it before it opens the rating screen.
     */
    private var orderInfoLoaded = false
    /**
     * Set when the rating screen is launched, so repeated step-4 events do not launch it again.
     */
    private var rateOpened = false

    /**
     * The map callback, the socket events and the order request are all started here and can
     * finish in any order.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tracking)
        var mapFragment =
            supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
        setToolbar()
        // Option 1 draws the dealer icon at 60x60 px and option 2 the customer icon at 90x90 px;
        // the non-null assertion throws if the drawable cannot be loaded.
        markerPinDealer = getBitmapDescriptor(
            this,
            R.drawable.ic_package_ixtetec,
            1
        )!!
        markerPinCustomer = getBitmapDescriptor(
            this,
            R.drawable.home_delivery,
            2
        )!!
        session.init(this)
        orderFolio = intent.extras?.getString("folio") ?: ""
        try {
            // The three listeners are the same instances that onDestroy removes, so each must stay
            // in a field and not be a new lambda.
            mSocket = IO.socket(getString(R.string.trackingUrl))
            mSocket?.connect()
            val jsonObject = JSONObject()
            jsonObject.put("folio", orderFolio)
            jsonObject.put("userId", session.getCode())
            mSocket!!.emit("registration", jsonObject)
            mSocket!!.on("tracking", onTracking)
            mSocket!!.on("pipeline", onPipeline)
            mSocket!!.on("toHome", toHome)
        } catch (e: URISyntaxException) {
            e.printStackTrace()
        }
        // The request is made only when fine or coarse location is missing; the result arrives in
        // onRequestPermissionsResult.
        if (!checkLocationPermission()) {
            requestLocationPermission()
        }

        // Dispatchers.Main keeps getOrderInfo on the UI thread, so it can touch views directly and
        // only suspends at await.
        GlobalScope.launch(Dispatchers.Main) {
            getOrderInfo()
        }
        findViewById<TextView>(R.id.tvOrderFolio)?.text = "Folio de rastreo: $orderFolio"
        // FLAG_ACTIVITY_CLEAR_TOP reuses an OrderDetailActivity already in the task, together with
        // anything above it.
        findViewById<TextView>(R.id.tvSeeOrderDetail)?.setOnClickListener {
            val intent = Intent(this, OrderDetailActivity::class.java)
            intent.putExtra("folio", orderFolio)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }
        // The folio goes into the text of the chat link; any failure to start the view intent,
        // such as no app that handles the link, is caught and shows a toast.
        findViewById<RelativeLayout>(R.id.btnAtentionRequest)?.setOnClickListener {
            try {
                val mensaje = "Hola, necesito ayuda con mi pedido, el folio es $orderFolio"
                val url = "http://api.whatsapp.com/send?phone=5210000000000&text=$mensaje"
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                startActivity(intent)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                Toast.makeText(this, "No hemos podido iniciar la conversación", Toast.LENGTH_LONG)
                    .show()
            }
        }
    }
    private fun setToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.main_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        supportActionBar?.title = "Calzamovil ®"
    }

    /**
     * Returns RESULT_CANCELED with an empty intent, the same result as the toolbar up button.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED, Intent())
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Listeners are removed before the disconnect, so no late socket callback posts work to a
     * destroyed activity.
     */
    override fun onDestroy() {
        mSocket?.off("tracking", onTracking)
        mSocket?.off("pipeline", onPipeline)
        mSocket?.off("toHome", toHome)
        mSocket?.disconnect()
        super.onDestroy()
    }

    /**
     * Any failure here, such as a network error or a null order tripping the non-null assertion,
     * ends in the catch, which shows a snackbar and hides the progress bar.
     */
    private suspend fun getOrderInfo () {
        try {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressBar)?.bringToFront()
            val adminServices = RetrofitClient.buildService(AdminServices::class.java, this)
            val request = adminServices.getTrackingDetail(orderFolio)
            val response = request.await()
            orderId = response.order!!.id
            // A null dealer hides the name label, and fullName and photoUrl stay empty for the
            // rating screen.
            if (response.dealer == null) findViewById<TextView>(R.id.tvDealerName).visibility =
                View.GONE
            else {
                fullName = response.dealer!!.fullName
                photoUrl = response.dealer!!.url
                findViewById<TextView>(R.id.tvDealerName)?.visibility =
                    View.VISIBLE
                findViewById<TextView>(R.id.tvDealerName)?.text = "Repartidor: ${response.dealer!!.fullName}"
            }
            // Set before setActivePipeline so that a status of 4 in this response can already open
            // the rating screen.
            orderInfoLoaded = true
            setActivePipeline(response.currentStatus)
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            // With no address latitude the destination stays at 0.0, 0.0 and the camera still
            // moves there.
            if (response.order?.address?.lat != null) {
                destinationLat = response.order!!.address!!.lat
                destinationLng = response.order!!.address!!.lng
            }
            // Runs after the coordinates are set; if the map is not ready yet, onMapReady repeats
            // this call later.
            setCustomerLocation()
        } catch (e: Exception) {
            Snackbar.make(
                findViewById(android.R.id.content), getString(R.string.transactionError),
                Snackbar.LENGTH_SHORT
            ).show()
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            e.printStackTrace()
        }
    }
    /**
     * Minimum and maximum zoom are both 16.5 and scroll gestures are off, so the camera moves only
     * through setCustomerLocation and setDealerLocation.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        try {
            mMap = googleMap
            mMap.setMaxZoomPreference(16.5f)
            mMap.setMinZoomPreference(16.5f)
            mMap.uiSettings.isScrollGesturesEnabled = false
            setCustomerLocation()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Returns at once before onMapReady; any exception while moving the camera falls back to a
     * fixed point at zoom 4.1.
     */
    private fun setCustomerLocation() {
        if (!::mMap.isInitialized) return
        var currentLatLng: LatLng
        try {
            currentLatLng = LatLng(destinationLat, destinationLng)
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 16.5f))
        } catch (t: Exception) {
            currentLatLng = LatLng(23.5806629, -102.4848047)
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 4.1f))
        }
    }

    /**
     * True only when fine and coarse location are both granted.
     */
    private fun checkLocationPermission(): Boolean {
        return (ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED)
    }

    private fun requestLocationPermission() {
        val permissions = arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        if (!hasPermissions(
                *permissions
            )
        ) {
            ActivityCompat.requestPermissions(
                this,
                permissions,
                LOCATION_REQUEST_CODE
            )
        }
    }

    /**
     * Returns false at the first permission reported as denied, and true for an empty list.
     */
    private fun hasPermissions(vararg permissions: String): Boolean {
        for (permission in permissions) if (ActivityCompat.checkSelfPermission(
                this,
                permission
            ) == PackageManager.PERMISSION_DENIED
        ) return false
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == LOCATION_REQUEST_CODE) {
            var denied = grantResults.isEmpty()
            // Every result is checked; a cancelled dialog gives no results and counts as denied.
            if (grantResults.isNotEmpty()) for (index in grantResults.indices)
                denied = denied || grantResults[index] == PackageManager.PERMISSION_DENIED
            if (denied) {
                Snackbar.make(
                    findViewById(android.R.id.content),
                    "Es obligatorio aceptar este permiso para poder utilizar la aplicación",
                    Snackbar.LENGTH_SHORT
                ).show()
                // Handler() binds to this thread's looper; a denial asks again after 3000 ms while
                // the screen is open and the system can still show the prompt.
                Handler().postDelayed({
                    if (!isFinishing && ActivityCompat.shouldShowRequestPermissionRationale(
                            this, Manifest.permission.ACCESS_FINE_LOCATION
                        )
                    ) requestLocationPermission()
                }, 3000)
            }
        }
    }

    /**
     * Each call clears the whole map and redraws both pins, so only the latest dealer position is
     * shown; the camera centres on the dealer, not the customer. Exceptions are caught, including
     * the one from an uninitialized mMap when a tracking event beats onMapReady.
     */
    private fun setDealerLocation(latitude: Double, longitude: Double, orientation: Float) {
        try {
            val currentLatLng: LatLng
            currentLatLng = LatLng(latitude, longitude)
            mMap.clear()
            val destinationLatLng = LatLng(destinationLat, destinationLng)
            var markerOptions = MarkerOptions().position(destinationLatLng)
            mMap.addMarker(markerOptions.icon(markerPinCustomer))
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 16.5f))
            markerOptions = MarkerOptions().position(currentLatLng)
            // A flat marker turns with the map, so rotation is degrees clockwise from map north;
            // an orientation of 90 points the dealer pin east.
            val marker = mMap.addMarker(markerOptions.icon(markerPinDealer).flat(true))
            marker.rotation = orientation
            markerList.add(marker)
            firstEntry = false
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Socket callbacks run off the UI thread, so each handler posts its work with runOnUiThread.
     */
    private val onTracking =
        Emitter.Listener { args: Array<Any?> ->
            runOnUiThread(Runnable {
                val data = args[0] as JSONObject
                try {
                    val latitude = data.getString("lat")
                    val longitude = data.getString("lng")
                    val orientation = data.getDouble("orientation").toFloat()
                    setDealerLocation(latitude.toDouble(), longitude.toDouble(), orientation)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            })
        }

    /**
     * A missing or non-boolean "toHome" field is ignored and leaves the label unchanged.
     */
    private val toHome =
        Emitter.Listener { args: Array<Any?> ->
            runOnUiThread(Runnable {
                val data = args[0] as JSONObject
                try {
                    setRoute(data.getBoolean("toHome"))
                } catch (e: Exception) { }
            })
        }

    /**
     * Sizes are raw pixels, not dp: option 1 gives 60x60 and any other option 90x90. Returns null
     * only when the drawable cannot be loaded.
     */
    private fun getBitmapDescriptor(context: Context, id: Int, option: Int): BitmapDescriptor? {
        val vectorDrawable = context.getDrawable(id)
        if (vectorDrawable != null) {
            val height = if (option == 1) 60 else 90
            val width = if (option == 1) 60 else 90
            vectorDrawable.setBounds(0, 0, height, width)
            val bitmap = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            vectorDrawable.draw(canvas)
            return BitmapDescriptorFactory.fromBitmap(bitmap)
        }
        return null
    }

    /**
     * True hides the delivery-type label and false shows it.
     */
    private fun setRoute(toHome: Boolean) {
        if (toHome) findViewById<TextView>(R.id.tvDeliveryType)?.visibility = View.GONE
        else findViewById<TextView>(R.id.tvDeliveryType)?.visibility =
            View.VISIBLE
    }

    /**
     * All four steps are reset to inactive first, so only one step is ever active; a value of 3
     * lights only "delivering", and values outside 1 to 4 leave every step inactive.
     */
    private fun setActivePipeline(pipeline: Int) {
        findViewById<TextView>(R.id.tvPipelineWaiting)?.background =
            resources.getDrawable(R.drawable.pipeline_delivery_inactive)
        findViewById<TextView>(R.id.tvPipelineCollecting)?.background =
            resources.getDrawable(R.drawable.pipeline_delivery_inactive)
        findViewById<TextView>(R.id.tvPipelineDelivering)?.background =
            resources.getDrawable(R.drawable.pipeline_delivery_inactive)
        findViewById<TextView>(R.id.tvPipelineDelivered)?.background =
            resources.getDrawable(R.drawable.pipeline_delivery_inactive)
        when (pipeline) {
            1 -> findViewById<TextView>(R.id.tvPipelineWaiting)?.background =
                resources.getDrawable(R.drawable.pipeline_delivery_active)

            2 -> findViewById<TextView>(R.id.tvPipelineCollecting)?.background =
                resources.getDrawable(R.drawable.pipeline_delivery_active)
            3 -> findViewById<TextView>(R.id.tvPipelineDelivering)?.background =
                resources.getDrawable(R.drawable.pipeline_delivery_active)
            // Step 4 opens the rating screen once, and only after getOrderInfo has filled orderId,
            // fullName and photoUrl; it may be reached from both getOrderInfo and the pipeline
            // socket event.
            4 -> {
                findViewById<TextView>(R.id.tvPipelineDelivered)?.background =
                    resources.getDrawable(R.drawable.pipeline_delivery_active)
                // When step 4 comes before the order info, nothing is launched here; the later
                // call from getOrderInfo, which reads currentStatus, can open the screen instead.
                if (orderInfoLoaded && !rateOpened) {
                    rateOpened = true
                    val intent = Intent(this, RateServiceActivity::class.java)
                    intent.putExtra("orderId", orderId)
                    intent.putExtra("fullName", fullName)
                    intent.putExtra("photoUrl", photoUrl)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivityForResult(intent, RATE_DEALER)
                }
            }
        }
    }

    /**
     * RESULT_OK from the rating screen returns a thanks message. Any result other than RESULT_OK,
     * for any request, including a rating screen closed with back, finishes with the "delivered"
     * message. RESULT_OK for any other request code does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RATE_DEALER) {
                val intent = Intent()
                intent.putExtra("message", "Se ha guardado la calificación de su repartidor.")
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        } else {
            val intent = Intent()
            intent.putExtra("message", "Su pedido ha sido entregado")
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * A missing or non-integer "pipeline" field is ignored; a valid value goes through the same
     * reset-and-activate path as the order info.
     */
    private val onPipeline =
        Emitter.Listener { args: Array<Any?> ->
            runOnUiThread(Runnable {
                val data = args[0] as JSONObject
                try {
                    setActivePipeline(data.getInt("pipeline"))
                } catch (e: Exception) { }
            })
        }
}
