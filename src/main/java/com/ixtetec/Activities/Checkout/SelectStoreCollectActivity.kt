/*
 * Lets the user pick a pickup store for one cart product, both on a map and in a spinner, and
 * returns the chosen store's branch to the caller. The product arrives as JSON in the "product"
 * extra. onCreate fills the spinner from the stores of the product's shipping methods, and
 * onMapReady draws the same stores as markers through setStores, which also rebuilds the stores
 * and markerList lists. Spinner position p above the placeholder maps to index p - 1 in both
 * lists, so the spinner and setStores must walk the stores in the same order. Accept returns
 * RESULT_OK with a "branch" extra; cancel, back and the home arrow return RESULT_CANCELED.
 */
package com.ixtetec.Activities.Checkout

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.Toolbar
import com.caldatra.Network.ProductsCart
import com.caldatra.Network.StockResponse
import com.caldatra.R
import com.caldatra.Utils.Utilities
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Locale

class SelectStoreCollectActivity : AppCompatActivity(), OnMapReadyCallback {

    /**
     * Assigned only in onMapReady. setStores and focusStore read it, and an access before then
     * throws and is caught by their try blocks.
     */
    private lateinit var mMapStores: GoogleMap
    private var product: ProductsCart? = null
    /**
     * Set by focusStore and cleared when the placeholder is chosen; Accept does nothing while it
     * is null.
     */
    var storeSelected: StockResponse? = null
    /**
     * Rebuilt by setStores in shipping-method order and kept parallel to markerList, so index i in
     * one list is index i in the other and spinner position i + 1.
     */
    var stores: ArrayList<StockResponse> = ArrayList<StockResponse>()
    var markerList: MutableList<Marker> = ArrayList<Marker>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_store_collect)

        setToolbar();

        val gson = Gson()
        val bundle = intent.extras
        // If the extra is missing, Gson gets a null string and returns null, so product stays
        // null. The spinner then holds only the placeholder and no markers are drawn.
        product = gson.fromJson(bundle?.getString("product"), object : TypeToken<ProductsCart>() {}.type)

        val mapFragment = supportFragmentManager.findFragmentById(R.id.mapStores) as SupportMapFragment
        mapFragment.getMapAsync(this)

        val listSpinnerStores: MutableList<String?> = ArrayList()
        // Position 0 is a placeholder meaning no store; real stores start at 1, which is why
        // focusStore subtracts one.
        listSpinnerStores.add("Selecciona una tienda")
        product?.let {
            // Same traversal as setStores (methods in order, null store lists skipped), so the
            // spinner names line up with stores and markerList.
            for (it in it.shippingMethods) {
                for (it2 in it.stores.orEmpty()) {
                    listSpinnerStores.add(it2.name)
                }
            }
        }
        val adapter = ArrayAdapter<Any>(this, android.R.layout.simple_spinner_item, listSpinnerStores as MutableList<Any>)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<AppCompatSpinner>(R.id.spinnerStores).adapter = adapter
        findViewById<AppCompatSpinner>(R.id.spinnerStores).onItemSelectedListener = SpinnerStoreSelectedListener()

        findViewById<Button>(R.id.btnAccept).setOnClickListener{
            // Without a selected store the click is ignored and the screen stays open.
            storeSelected?.let {
                val returnIntent = Intent()
                returnIntent.putExtra("branch", storeSelected!!.branch)
                setResult(AppCompatActivity.RESULT_OK, returnIntent)
                finish()
            }
        }

        findViewById<Button>(R.id.btnCancel).setOnClickListener{
            val returnIntent = Intent()
            setResult(AppCompatActivity.RESULT_CANCELED, returnIntent)
            finish()
        }
    }

    private fun setToolbar() {
        val toolbar: Toolbar = findViewById<View>(R.id.main_toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        supportActionBar?.setTitle("Seleccionar tienda")
    }

    /**
     * Markers are drawn only here, once the map exists; product was already parsed in onCreate,
     * which runs first.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        try {
            mMapStores = googleMap!!
            if(product != null) {
                setStores()
            }
        } catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Removes old markers and clears both lists, then adds one marker per store and fits the
     * camera to all of them. An exception in the first loop, such as a store with a null type name
     * or null coordinates, stops the rebuild and returns before the camera step.
     */
    private fun setStores() {
        try {
            for (m in markerList) {
                m.remove()
            }
            markerList.clear()
            stores.clear()
            val util = Utilities()
            product?.let {
                for (it in it.shippingMethods) {
                    if (it.stores.isNullOrEmpty() == false) {
                        for (it2 in it.stores!!) {

                            stores.add(it2)

                            val bitmapKelder = util.getBitmapDescriptor(this, R.drawable.ic_marker_kelder)
                            val bitmapZapato = util.getBitmapDescriptor(this, R.drawable.ic_marker_ixtetec)
                            val bitmapUrbanna = util.getBitmapDescriptor(this, R.drawable.ic_marker_urbanna)
                            val bitmapAddidas = util.getBitmapDescriptor(this, R.drawable.ic_marker_addidas)
                            val bitmapConfort = util.getBitmapDescriptor(this, R.drawable.ic_marker_confort)
                            val bitmapCalzaSport = util.getBitmapDescriptor(this, R.drawable.ic_marker_calzasport)
                            val bitmapCalzaKids = util.getBitmapDescriptor(this, R.drawable.ic_marker_calzakids)
                            val bitmapCalzaByDefault = util.getBitmapDescriptor(this, R.drawable.ic_marker_ixtetec)
                            val bitmapFlexi = util.getBitmapDescriptor(this, R.drawable.ic_marker_flexi)

                            // The type name is matched uppercase; unknown names get the default
                            // Ixtetec marker.
                            val bitmap: BitmapDescriptor? = when (it2.storeType!!.name!!.uppercase(
                                Locale.getDefault()
                            )) {
                                "KELDER" -> bitmapKelder
                                "IXTETEC" -> bitmapZapato
                                "ADDIDAS" -> bitmapAddidas
                                "FLEXI" -> bitmapFlexi
                                "URBANNA" -> bitmapUrbanna
                                "ADIDAS" -> bitmapAddidas
                                "CALZASPORT" -> bitmapCalzaSport
                                "CALZA COMFORT" -> bitmapConfort
                                "CALZAKIDS" -> bitmapCalzaKids
                                "CALZAPATO" -> bitmapZapato
                                else -> bitmapCalzaByDefault
                            }

                            // lat and lng must be non-null; a null throws and ends the whole loop
                            // through the catch below.
                            val posMarker: LatLng = LatLng(it2.lat!!, it2.lng!!)
                            val marker: Marker? = mMapStores.addMarker(
                                MarkerOptions().position(posMarker).title(it2.name).icon(bitmap)
                            )

                            val plusMarker = marker!!
                            markerList.add(plusMarker)
                        }
                    }
                }
            }
        } catch (e: Exception){
            e.printStackTrace()
            return
        }

        try {
            // Bounds span every marker. With no markers, build() throws IllegalStateException and
            // the catch moves the camera to the fixed fallback view.
            val builder = LatLngBounds.Builder()
            for (m in markerList) {
                builder.include(m.position)
            }
            val bounds = builder.build()
            val width = resources.displayMetrics.widthPixels
            // Converts the map's height from dp to pixels, e.g. density 2.0 gives 619 px; the
            // width is the full screen width.
            val height = (309.5f * resources.displayMetrics.density).toInt() //height of the map fragment
            val padding = 2 // padding in pixels around the bounds
            val cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding)
            mMapStores.moveCamera(cu)
            // Backs out 0.3 zoom levels from the fitted zoom, leaving a margin beyond the 2 px
            // padding; e.g. a fitted zoom of 12.0 becomes 11.7.
            val maxZoom = mMapStores.cameraPosition.zoom - 0.3f
            val zoom = CameraUpdateFactory.zoomTo(maxZoom)
            mMapStores.animateCamera(zoom)
        } catch (e: Exception){
            try {
                e.printStackTrace()
                // Shown at zoom 5 when the bounds cannot be built or the camera move fails.
                val fallbackCenter: LatLng = LatLng(24.8073439, -107.3966927)
                mMapStores.moveCamera(CameraUpdateFactory.newLatLngZoom(fallbackCenter, 5f))
            } catch (e: Exception){
                e.printStackTrace()
            }
        }
    }

    /**
     * pos is a spinner position, so pos 3 selects stores[2] and markerList[2] and zooms to 17 on
     * that marker. An out-of-range pos throws before storeSelected is assigned, so the old
     * selection stays.
     */
    fun focusStore(pos: Int){
        try {
            storeSelected = stores[pos - 1]
            val marker = markerList[pos - 1]
            val cords = LatLng(marker.position.latitude, marker.position.longitude)
            mMapStores.moveCamera(CameraUpdateFactory.newLatLngZoom(cords, 17f))
        } catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Backing out reports RESULT_CANCELED with an empty intent, the same as the cancel button.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val returnIntent = Intent()
        setResult(AppCompatActivity.RESULT_CANCELED, returnIntent)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.getItemId()) {
            // The toolbar back arrow cancels the same way as the cancel button.
            android.R.id.home -> {
                val returnIntent = Intent()
                setResult(AppCompatActivity.RESULT_CANCELED, returnIntent)
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Forwards spinner choices. A store position focuses that store, while the placeholder clears
     * the selection and redraws all markers with the fitted camera.
     */
    inner class SpinnerStoreSelectedListener : Activity(), AdapterView.OnItemSelectedListener {

        override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
            try {
                if(pos > 0){
                    focusStore(pos)
                } else {
                    // Clearing here makes Accept ignore clicks until a store is chosen again.
                    storeSelected = null
                    product?.let {
                        setStores()
                    }
                }
            }catch (e: Exception){
                e.printStackTrace()
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>) {

        }
    }
}
