package com.caldatra.Activities.Checkout

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixtetec.Interfaces.OnTaxDataClick
import com.caldatra.Network.AddressResponse
import com.caldatra.Network.BranchStockResponse
import com.caldatra.Network.CheckoutResponse
import com.caldatra.Network.ZonesStores
import com.caldatra.R
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.snackbar.Snackbar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class QuickShoppingActivity : AppCompatActivity(), OnMapReadyCallback, OnTaxDataClick {


    private var bluepointsBalance: String = ""
    private var pointsToExchange: Double = 0.0

    private lateinit var checkout: CheckoutResponse

    private lateinit var cbDeliveryExpress: CheckBox

    lateinit var mMap: GoogleMap

    var stateList: ArrayList<BranchStockResponse> = ArrayList()
    var addressSelected: AddressResponse? = null
    var selectedStoreMap: ZonesStores? = null
    var storeSelected: ZonesStores? = null

    /**
     * @type: 1 - Envío a domicilio tradicional.
     * @type: 3 - Click & Collect.
     * @type: 4 - Envío a domicilio express.
     * */
    private var shippingMethodSelected = 1
    /**
     * Option only sets the radio buttons; the stored shippingMethodSelected is worked out below
     * from their checked state, so it ends up as 1, 3 or 4.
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
                // Switching to pickup drops the chosen store and resets the three spinners to
                // position 0, hiding the municipality and store rows until a state is picked
                // again.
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

        // The express container is always hidden here and payment methods are always shown,
        // whatever option was passed.
        findViewById<LinearLayout>(R.id.llExpressDeliveryContainer)?.visibility = View.GONE
        findViewById<LinearLayout>(R.id.llPaymentMethodsContainer)?.visibility = View.VISIBLE


        // Home delivery gives 4 only if an address is chosen and express is ticked; with no
        // address it falls back to 1; anything else is 3.
        shippingMethodSelected = when {
            findViewById<RadioButton>(R.id.rbHomeDelivery).isChecked -> {
                if (addressSelected != null){
                    GlobalScope.launch(Dispatchers.Main){
                        locationsProducts()
                    }

                    when {
                        // cbDeliveryExpress must already be initialised, as it is read whenever an
                        // address is selected.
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
        // Stock is fetched only while stateList is empty, so the state list loads once; checkout
        // info is requested after it in the same coroutine.
        GlobalScope.launch(Dispatchers.Main){
            if (stateList.isEmpty()) getStock()
            getCheckoutInfo()
        }

        // Dispatchers.Main posts the launched blocks, so this runs before them when called on the
        // main thread.
        validateRestricted()
    }

    private fun addStoreMarker(stores: ArrayList<ZonesStores>){
        // Clearing first keeps each marker tag a valid index into this stores list, which the
        // click listener below captures.
        mMap.clear()
        stores.forEachIndexed() { index, storeMarker->
            val inflater = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.custom_marker_count_stock, null)
            val rlProductStock = view.findViewById<RelativeLayout>(R.id.rlProductStock)
            val imgMarker = view.findViewById<ImageView>(R.id.imgMarker)

            rlProductStock?.visibility = View.GONE

            // Names are compared in upper case; "ADDIDAS" and "ADIDAS" share one icon, and unknown
            // names get the default marker.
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

        // Each call replaces the previous listener, so clicks always index the latest stores list.
        mMap.setOnMarkerClickListener(
            object: GoogleMap.OnMarkerClickListener{
                override fun onMarkerClick(p0: Marker): Boolean {
                    val markerPosition = p0.tag
                    if (markerPosition as Int != -1){
                        selectedStoreMap = stores[markerPosition]
                        if (selectedStoreMap != null){
                            stateList.forEachIndexed{ index, branchStockResponse ->
                                if (branchStockResponse.name.uppercase(Locale.getDefault()) == selectedStoreMap!!.state.uppercase(Locale.getDefault())){
                                    // Offset by one because position 0 is the entry that option 2
                                    // resets to; for example, the third state in stateList is
                                    // spinner position 3.
                                    findViewById<Spinner>(R.id.spnClickAndCollectState)?.setSelection(index + 1)
                                    // Returning false keeps the map's default click behaviour of
                                    // centring the marker and showing its info window.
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
     * The view is never attached, so it is laid out against the display size here and drawn
     * straight into a bitmap of its measured size.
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
     * Any action other than "add" clears the points already applied.
     */
    private fun validateBalanceBluePoints(action: String){
        try {
            if (action == "add"){

                    // An empty field counts as 0 and is rejected by the first check; non-numeric
                    // text throws and ends in the catch with no message.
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

                // Checks run in order: more than 0, no more than the wallet balance, no more than
                // the cash total. With balance 500 and total 300, entering 400 passes the balance
                // check but fails the total.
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

                // Once accepted, the field is locked and the button becomes "Quitar" until the
                // points are cleared, and checkout is requested again with the new amount.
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
}
