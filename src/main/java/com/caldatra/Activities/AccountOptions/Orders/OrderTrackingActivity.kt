/*
 * Shows the tracking details of one order, identified by the "folio" string passed in the
 * launching intent, and lets the user open a chat link about it. Loading is gated on both location
 * permissions: onCreate either starts it right away or asks for them, and
 * onRequestPermissionsResult starts it once they are granted or asks again after a delay. The same
 * pair of steps runs on both paths: configControls, then getInfo in a coroutine on uiScope.
 * getInfo fetches the order through the Retrofit AdminServices client and fills the header,
 * address, shipping list and total. uiScope is cancelled in onDestroy, which stops a request that
 * is still in flight.
 */
package com.caldatra.Activities.AccountOptions.Orders

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.caldatra.Adapters.TrackingShippingMethodAdapter
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Network.AdminServices
import com.caldatra.Network.RetrofitClient
import com.caldatra.R
import com.caldatra.Utils.Session
import com.caldatra.Utils.Utilities
import com.google.android.material.snackbar.Snackbar

import kotlinx.android.synthetic.main.activity_order_tracking.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class OrderTrackingActivity : AppCompatActivity() {
    private var mFirebaseAnalytics = AppFirebaseAnalytics()
    private val session = Session()
    /**
     * Assigned in onCreate before either path can reach configControls or getInfo, so both may
     * read it safely.
     */
    private lateinit var orderFolio: String
    /**
     * A single adapter instance; it is filled and attached only when the response lists shipping
     * methods.
     */
    private val mAdapter = TrackingShippingMethodAdapter()
    private lateinit var retrofitClient: AdminServices
    //Location Permission
    private val LOCATION_REQUEST_CODE = 101
    /**
     * MainScope runs on the main dispatcher, so getInfo can touch views directly. It is cancelled
     * in onDestroy so a pending await does not update a destroyed screen.
     */
    private val uiScope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_tracking)

        // Initialised before its analytics id is read on the next line.
        session.init(this)
        mFirebaseAnalytics.init(this, session.getAnalyticsId(), "Account_MyOrders_Tracking")
        retrofitClient = RetrofitClient.buildService(AdminServices::class.java, "")

        setToolbar()

        // Missing extras and a missing "folio" key both give "", and getInfo then still sends its
        // request with that empty folio.
        orderFolio = if (intent.extras != null) {
            intent.extras!!.getString("folio").orEmpty()
        } else {
            ""
        }

        //Location Permission check
        if (checkLocationPermission()) {
            // Only reached with both permissions granted. Otherwise onRequestPermissionsResult
            // runs this same pair once the user accepts.
            configControls()
            uiScope.launch(Dispatchers.Main) {
                getInfo()
            }
        } else {
            requestLocationPermission()
        }

    }

    private fun setToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.main_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        supportActionBar?.title = "Rastrear pedido"
    }

    /**
     * Only sets click listeners. Calling it again replaces them rather than adding new ones.
     */
    private fun configControls() {
        btnAction?.setOnClickListener {
            //Open a WhatsApp chat about this order
            try {
                // The message ends with the current orderFolio. If no app can handle the
                // ACTION_VIEW intent, startActivity throws, and the catch below shows a snackbar
                // instead.
                val url = "http://api.whatsapp.com/send?phone=5215550000000&text=Hola, necesito ayuda con mi pedido, el folio es $orderFolio"
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(url)
                startActivity(i)
            }catch (e: Exception){
                e.printStackTrace()
                Snackbar.make(findViewById(android.R.id.content), "No hemos podido iniciar la conversación", Snackbar.LENGTH_SHORT).show()
            }
        }

        // Only GONE counts as hidden, so any other visibility collapses the container. The arrow
        // icon is switched in step so it points up when the container is open.
        cvInformationContainer?.setOnClickListener {
            if(llOrderInfoContainer?.visibility == View.GONE){
                //is hidden
                llOrderInfoContainer?.visibility = View.VISIBLE
                imgCardHeader?.setImageResource(R.drawable.ic_arrow_up)
            }else{
                //is visible
                llOrderInfoContainer?.visibility = View.GONE
                imgCardHeader?.setImageResource(R.drawable.ic_arrow_down)
            }
        }
    }

    /**
     * Hides the content and shows the spinner while waiting. Only the non-null response branch
     * swaps them back. A null response or any thrown exception leaves the views as they are and
     * shows the transactionError snackbar.
     */
    private suspend fun getInfo() {
        nsvContent?.visibility = View.GONE
        progressBar?.visibility = View.VISIBLE

        try {
            // await suspends the coroutine on the main dispatcher without blocking it. Network or
            // HTTP errors surface as exceptions that the catch below handles.
            val response = retrofitClient.getOrderTrackingDetail(orderFolio).await()

            if(response != null){
                nsvContent?.visibility = View.VISIBLE
                progressBar?.visibility = View.GONE

                tvOrderFolio?.text = response.information!!.folio

                //validate date
                if(response.information?.shoppingDate != null){
                    // The date is formatted only when present. Otherwise the date label and value
                    // are both hidden, so no empty row shows.
                    tvOrderDate?.text = Utilities().formatDateGeneral(response.information!!.shoppingDate)
                }else{
                    tvOrderDateLabel?.visibility = View.GONE
                    tvOrderDate?.visibility = View.GONE
                }

                tvOrderPaymentMethod?.text = response.information!!.paymentName

                //Address
                if(response.information?.address != null){
                    // Each null part becomes "", so the assembly below only has to test for
                    // emptiness.
                    val street = response.information?.address?.street ?: ""
                    val numberExt = response.information?.address?.exteriorNumber ?: ""
                    val address2 = response.information?.address?.location ?: ""
                    val colony = response.information?.address?.locationType ?: ""
                    val municipality = response.information?.address?.municipality ?: ""
                    val state = response.information?.address?.state ?: ""
                    val zip = response.information?.address?.zip ?: ""

                    // Each part is added only when non-empty. With every part present, the result
                    // is "Street # 12\nColony Location\nMunicipality, State\nC.P 12345". When the
                    // exterior number is empty, the street still ends its own line.
                    var wholeAddress = (if(street.isEmpty()) "" else street)
                    wholeAddress += (if(numberExt.isEmpty()) (if(street.isEmpty()) "" else "\n") else " # $numberExt\n")
                    // Colony and location share a line. With colony "Centro" and an empty
                    // location, the line is "Centro " with no newline, so "Municipality, State"
                    // follows on that same line.
                    wholeAddress += (if(colony.isEmpty()) "" else "$colony ")
                    wholeAddress += (if(address2.isEmpty()) "" else "$address2\n")
                    wholeAddress += (if(municipality.isEmpty()) "" else "$municipality, ")
                    wholeAddress += (if(state.isEmpty()) "" else "$state\n")
                    wholeAddress += (if(zip.isEmpty()) "" else "C.P $zip")

                    tvOrderAddress?.text = wholeAddress
                } else {
                    tvOrderAddressLabel?.visibility = View.GONE
                    tvOrderAddress?.visibility = View.GONE
                }

                //Tracking Shipping Method
                if(response.shippingMethods.isNotEmpty()){
                    // The adapter gets the order information and a mutable copy of the methods
                    // before it is attached below.
                    mAdapter.TrackingShippingMethodAdapter(response.information, response.shippingMethods.toMutableList())

                    // The fixed size, layout manager and adapter are set only on this branch. With
                    // no methods, the list keeps whatever state the layout gives it.
                    rvTackingShippingMethod?.setHasFixedSize(true)
                    rvTackingShippingMethod?.layoutManager = LinearLayoutManager(this)
                    rvTackingShippingMethod?.adapter = mAdapter
                    rvTackingShippingMethod?.visibility = View.VISIBLE

                    val lengthString = response.shippingMethods.size

                    //Shipping method
                    var shippingMethodWhole = ""
                    if (lengthString > 0) {
                        for (i in 0 until lengthString) {
                            // Joins each "name (price)" with a newline except after the last. Two
                            // methods give "A (p1)\nB (p2)", with no trailing line break. Each
                            // cost is converted to Float before shortPriceFormat.
                            shippingMethodWhole += if(i == (lengthString - 1)) "${response.shippingMethods[i].shippingMethodName} " +
                                    "(${Utilities().shortPriceFormat(response.shippingMethods[i].shippingCost.toFloat())})"
                            else "${response.shippingMethods[i].shippingMethodName} (${Utilities().shortPriceFormat(response.shippingMethods[i].shippingCost.toFloat())})\n"
                        }
                    }

                    // Set only when methods exist. Otherwise the view keeps its layout text.
                    tvOrderShippingMethod?.text = shippingMethodWhole
                }

                // Written last, after the optional sections, so it is filled whether or not the
                // address or shipping data was present.
                tvOrderTotalPrice?.text = Utilities().numberFormat(response.information!!.total)
            } else {
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.transactionError), Snackbar.LENGTH_SHORT).show()
            }
        }catch (e: Exception){
            e.printStackTrace()
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.transactionError), Snackbar.LENGTH_SHORT).show()
        }
    }

    override fun onDestroy() {
        // Cancels the pending getInfo coroutine before the activity tears down its views.
        uiScope.cancel()
        super.onDestroy()
    }

    //Back button onclick
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow set in setToolbar closes this screen. Other items fall through to
        // the default handling.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    //app permissions--------------------------------------------------------------------------------------------------

    private fun checkLocationPermission(): Boolean {
        // Returns true only when fine and coarse location are both granted. One of them alone is
        // not enough to start loading.
        return ActivityCompat.checkSelfPermission(
            this,
            android.Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
            this,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestLocationPermission() {
        val permissions = arrayOf(
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION
        )

        // Requests both permissions under LOCATION_REQUEST_CODE. The result comes back through
        // onRequestPermissionsResult.
        if (!hasPermissions(*permissions))
            ActivityCompat.requestPermissions(this, permissions, LOCATION_REQUEST_CODE)

    }

    /**
     * Returns false at the first permission reported as PERMISSION_DENIED. With no arguments it
     * returns true.
     */
    private fun hasPermissions(vararg Permissions: String): Boolean {
        for (permission in Permissions) {
            if (ActivityCompat.checkSelfPermission(
                    this,
                    permission
                ) == PackageManager.PERMISSION_DENIED
            ) {
                return false
            }
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only LOCATION_REQUEST_CODE is handled. Any other request code does nothing here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            LOCATION_REQUEST_CODE -> {
                // An empty grantResults array, as when the request is cancelled, sets this true
                // and so is treated as not accepted.
                var isNotAccepted = grantResults.isEmpty()

                if (grantResults.isNotEmpty()) {

                    var index = 0
                    // Stops at the first denied entry, since a single denial is enough to block
                    // loading.
                    while (index < grantResults.size) {
                        if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                            isNotAccepted = true
                            break
                        }
                        index++
                    }
                }

                if (isNotAccepted) {
                    Snackbar.make(findViewById(android.R.id.content), "Es obligatorio aceptar este permiso para poder utilizar la aplicación",
                        Snackbar.LENGTH_SHORT).show()

                    // Re-asks after 3000 ms on the main looper while the screen is open and the
                    // system can still show the prompt, so loading never starts without both
                    // permissions.
                    Handler().postDelayed({
                        if (!isFinishing && ActivityCompat.shouldShowRequestPermissionRationale(
                                this, android.Manifest.permission.ACCESS_FINE_LOCATION
                            )
                        ) requestLocationPermission()
                    }, 3000)

                } else {
                    // The granted path starts the same configControls-then-getInfo sequence as
                    // onCreate.
                    configControls()
                    uiScope.launch(Dispatchers.Main) {
                        getInfo()
                    }
                }
            }
        }
    }
}
