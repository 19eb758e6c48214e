/*
 * Shows a map of stores fetched from a remote service, with markers and an info panel that offers
 * call and share actions. Once the activity is created, a coroutine loads the store list into
 * storesList and then asks the map for a callback. onMapReady draws markers from that list and
 * fits the camera to them, and CustomInfoWindowAdapter looks the tapped marker up in the same list
 * to fill its panel. The map is only requested once both location permissions are granted, either
 * up front or through onRequestPermissionsResult. The tapped phone number is kept in cellphone so
 * a call can still go ahead after the call permission is granted later.
 */
package com.caldatra.Fragments.Stores

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Network.AdminServices
import com.caldatra.Network.RetrofitClient
import com.caldatra.Network.StoreResponse
import com.caldatra.R
import com.caldatra.Utils.InstanceConfig
import com.caldatra.Utils.Session
import com.caldatra.Utils.Utilities
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Extends SupportMapFragment but also hosts a separate SupportMapFragment in R.id.map, and acts as
 * that inner map's OnMapReadyCallback.
 */
class StoresFragment : SupportMapFragment(), OnMapReadyCallback {

    companion object {
        /**
         * Request code for location permissions; onRequestPermissionsResult tells it apart from
         * CALL_REQUEST_CODE (101).
         */
        const val REQUEST_LOCATION = 1000
    }

    /**
     * Set only in onMapReady; because it is lateinit, reading it earlier throws.
     */
    private lateinit var mMap: GoogleMap

    /**
     * The map whose getMapAsync calls route back to onMapReady; null until onCreateView finds or
     * creates it.
     */
    private var mSupportMapFragment: SupportMapFragment? = null

    private val CALL_REQUEST_CODE = 101
    /**
     * Number from the last tapped call icon, kept so the call can be placed when the permission
     * result arrives.
     */
    private var cellphone: String? = null

    private val session: Session = Session()
    private val instanceConfig = InstanceConfig()
    private var mFirebaseAnalytics: AppFirebaseAnalytics = AppFirebaseAnalytics()

    /**
     * Starts empty and is replaced as a whole by getInfo; onMapReady and the info window adapter
     * both read it, so a map drawn before the load finishes shows no stores.
     */
    private var storesList: List<StoreResponse> = arrayListOf()

    /**
     * Held so onDestroyView can cancel the load, since GlobalScope itself is not tied to the
     * fragment's lifecycle.
     */
    private var infoJob: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.fragment_stores, null, false)

        // Session and InstanceConfig must be initialised before analytics reads the analytics id
        // and before getInfo reads the UUID.
        session.init(requireContext())
        instanceConfig.init(requireContext())

        //Analytics
        mFirebaseAnalytics.init(requireContext(), 
            session.getAnalyticsId(),
            "Module_Stores"
        )

        // An existing child map is reused; otherwise a new one is placed into R.id.map through the
        // fragment manager, and the map is requested at once only if location permission is
        // already held.
        mSupportMapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?

        if (mSupportMapFragment == null) {
            val fragmentManager = fragmentManager
            val fragmentTransaction = fragmentManager!!.beginTransaction()
            mSupportMapFragment = SupportMapFragment.newInstance()
            fragmentTransaction.replace(R.id.map, mSupportMapFragment!!).commit()

            if (checkPermission()) {
                mSupportMapFragment?.getMapAsync(this)
            } else {
                requestPermission()
            }
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Runs on the main dispatcher; await suspends without blocking it, so the progress bar and
        // map calls in getInfo happen on the UI thread.
        infoJob = GlobalScope.launch(Dispatchers.Main) {
            getInfo()
        }
    }

    override fun onDestroyView() {
        // Cancelling first stops getInfo from touching the view or map after the view is gone.
        infoJob?.cancel()
        super.onDestroyView()
    }

    /**
     * Can run twice, once from onCreateView and again after getInfo loads stores, and each run
     * adds markers for the current storesList. Enabling the my-location layer needs a granted
     * location permission, which every caller checks before requesting the map.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        mMap = googleMap!!
        googleMap.isMyLocationEnabled = true

        // Fallback camera target, used only when the bounds below cannot be built.
        val mapCenterPos = LatLng(
            (24.804200).toDouble(),
            (-107.431000).toDouble()
        )

        mMap.setInfoWindowAdapter(CustomInfoWindowAdapter())

        val markerList: ArrayList<Marker> = arrayListOf()

        storesList.forEach {
            val latLng = LatLng(it.lat, it.lng)

            val utilities = Utilities()

            // All descriptors are rebuilt for every store, and the when below picks one of them.
            val kelder = utilities.getBitmapDescriptor(requireContext(),R.drawable.ic_marker_kelder)
            val ixtetec = utilities.getBitmapDescriptor(requireContext(),R.drawable.ic_marker_ixtetec)
            val urbanna= utilities.getBitmapDescriptor(requireContext(),R.drawable.ic_marker_urbanna)
            val adidas = utilities.getBitmapDescriptor(requireContext(),R.drawable.ic_marker_addidas)
            val confort = utilities.getBitmapDescriptor(requireContext(),R.drawable.ic_marker_confort)
            val calzaSport = utilities.getBitmapDescriptor(requireContext(),R.drawable.ic_marker_calzasport)
            val calzakids = utilities.getBitmapDescriptor(requireContext(),R.drawable.ic_marker_calzakids)
            val calzaCrush = utilities.getBitmapDescriptor(requireContext(),R.drawable.ic_marker_ixtetec)
            val flexi = utilities.getBitmapDescriptor(requireContext(),R.drawable.ic_marker_flexi)

            // A null businessUnit throws here and stops onMapReady. Codes 1 and 8 share a
            // drawable, and any unlisted code gets calzaCrush, which loads the same drawable as
            // ixtetec.
            val icon = when (it?.businessUnit!!.code) {
                1 -> {
                    ixtetec
                }
                2 -> {
                    urbanna
                }
                3 -> {
                    confort
                }
                4 -> {
                    adidas
                }
                9 -> {
                    kelder
                }
                10 -> {
                    calzakids
                }
                11 -> {
                    calzaSport
                }
                12 -> {
                    flexi
                }
                8 -> {
                    ixtetec
                }
                else -> {
                    calzaCrush
                }
            }

            // Each store gets two markers at the same spot: this titled one, and an untitled one
            // below. Only the untitled marker goes into markerList, and the adapter's matching
            // rule accepts either.
            googleMap.addMarker(
                MarkerOptions()
                    .position(latLng)
                    .title(it.name)
                    .icon(icon)
            )

            val marker = googleMap.addMarker(
                MarkerOptions()
                    .position(LatLng(it.lat, it.lng))
                    .icon(icon)
            )

            markerList.add(marker)
        }

        // The camera jumps to bounds around all markers with 2 px padding, then zooms out by 0.3
        // from the zoom read after moveCamera; for example, a fitted zoom of 12.0 becomes 11.7. An
        // empty list makes build() throw, and the catch then centres on mapCenterPos at zoom 4.5.
        try {
            val builder = LatLngBounds.builder()

            markerList.forEach { marker ->
                builder.include(marker.position)
            }

            val cu = CameraUpdateFactory.newLatLngBounds(builder.build(),2)
            googleMap.moveCamera(cu)
            googleMap.animateCamera(cu)

            val zoomLevel = googleMap.cameraPosition.zoom - 0.3f

            googleMap.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel))

        }catch (e: java.lang.Exception) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapCenterPos, 4.5f))
        }
    }

    /**
     * True only when both fine and coarse location are granted; one alone is not enough.
     */
    private fun checkPermission(): Boolean {
        return (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
    }

    private fun requestPermission() {
        // Uses the fragment's own requestPermissions, so the result reaches this class's
        // onRequestPermissionsResult under REQUEST_LOCATION.
        this.requestPermissions(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ),
            REQUEST_LOCATION
        )
    }

    /**
     * Fills the map's info window for a tapped marker; one contents view is inflated once and
     * rewritten by render for each marker.
     */
    inner class CustomInfoWindowAdapter : GoogleMap.InfoWindowAdapter {
        private val contents: View = this@StoresFragment.layoutInflater.inflate(R.layout.custom_info_contents, null)

        /**
         * Returning null keeps the default window frame and asks getInfoContents for the inner
         * view.
         */
        override fun getInfoWindow(marker: Marker): View? {
            return null
        }

        override fun getInfoContents(marker: Marker): View {
            var item: StoreResponse? = null

            storesList.forEach {
                val latLng = LatLng(it.lat, it.lng)

                // Both name and position must match; the untitled marker matches by position alone.
                // If several stores match, the last one in storesList wins because the loop never
                // stops early.
                if ((marker.title == null || it.name == marker.title) && (latLng == marker.position)) {
                    item = it
                }
            }

            // Throws if no store in storesList matches the marker.
            render(marker, contents, item!!)
            return contents
        }

        private fun render(marker: Marker, view: View, item: StoreResponse) {
            val tvName = view.findViewById<TextView>(R.id.tvNameStore)
            val tvAddressStore = view.findViewById<TextView>(R.id.tvAddressStore)
            val tvPhone = view.findViewById<TextView>(R.id.tvPhone)
            val ivBadge = view.findViewById<ImageView>(R.id.badge)
            val ivCall = view.findViewById<ImageView>(R.id.ivContactCall)
            val ivShare = view.findViewById<ImageView>(R.id.ivContactShare)

            var imageUrl = ""

            // Picks the badge image by business unit code, with codes 1 and 8 sharing one image.
            // Any other code leaves imageUrl at its initial value, and a null businessUnit throws
            // here.
            when (item.businessUnit!!.code) {
                1, 8 -> {
                    imageUrl =
                        "https://assets.example/store_types/unit_1.png"
                }
                2 -> {
                    imageUrl =
                        "https://assets.example/store_types/unit_2.png"
                }
                3 -> {
                    imageUrl =
                        "https://assets.example/store_types/unit_3.png"
                }
                4 -> {
                    imageUrl =
                        "https://assets.example/store_types/unit_4.png"
                }
                9 -> {
                    imageUrl =
                        "https://assets.example/store_types/unit_9.png"
                }
                10 -> {
                    imageUrl =
                        "https://assets.example/store_types/unit_10.png"
                }
                11 -> {
                    imageUrl =
                        "https://assets.example/store_types/unit_11.png"
                }
                12 -> {
                    imageUrl =
                        "https://assets.example/store_types/unit_12.png"
                }
            }

            tvName.text = item.name

            val utilities = Utilities()

            tvPhone.text = "Teléfono: ${utilities.formatPhone(item.phone)}"

            // Builds three lines: street and exterior number, plus the interior number in
            // parentheses when present; then suburb; then municipality, state and postal code. For
            // example, street S, exterior 12 and interior 3 give "S #12 (3)". Any exception leaves
            // the address blank rather than failing the panel.
            try {
                val complement = if (item.interiorNumber.isNotEmpty()) " int ${item.interiorNumber}" else ""
                tvAddressStore.text = TextUtils.concat(
                    "${item.street} #${item.exteriorNumber}${if (item.interiorNumber.isNotEmpty()) " (" + item.interiorNumber + ")" else ""}",
                    "\n",
                    "${item.suburb}",
                    "\n",
                    "${item.municipality}, ${item.state}\n",
                    "C.P. ${item.zip}"
                ).toString()
            } catch (e: Exception) {
                tvAddressStore.text = ""
                e.printStackTrace()
            }

            // A blank or whitespace-only phone hides both the phone text and the call icon.
            tvPhone.visibility = if (item.phone.trim().isNotEmpty()) View.VISIBLE else View.GONE
            ivCall.visibility = if (item.phone.trim().isNotEmpty()) View.VISIBLE else View.GONE

            // Without the permission, the request goes through the host activity with
            // CALL_REQUEST_CODE, and cellphone holds the number until the result comes back.
            ivCall.setOnClickListener {
                cellphone = item.phone

                if (checkCallPermission()) {
                    makeCall(cellphone!!)
                } else {
                    requestCallPermission(CALL_REQUEST_CODE)
                }
            }

            ivShare.setOnClickListener {
                // Shares plain text with the name, phone and a maps link built from the store's
                // coordinates; storeType becomes the chooser title.
                val link = "http://maps.google.com/maps?q=${item.lat},${item.lng}"
                val text = "${item.name}\nTeléfono: ${item.phone} \nUbicación: $link"

                val sharingIntent = Intent(Intent.ACTION_SEND)
                sharingIntent.type = "text/plain"
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text)
                startActivity(Intent.createChooser(sharingIntent, item.storeType))
            }

            // Glide caches the badge on disk, crops it to fill, and shows ic_splash while it
            // loads.
            val options = RequestOptions()
            options.diskCacheStrategy(DiskCacheStrategy.ALL)
            options.centerCrop()
            options.placeholder(R.drawable.ic_splash)

            Glide.with(this@StoresFragment.context!!).load(imageUrl).apply(options).into(ivBadge)
        }
    }

    /**
     * Shows the progress bar, fetches the store list with the instance UUID and stores it. It then
     * asks for the map again so onMapReady redraws with the loaded stores, or requests location
     * permission if it is missing. A failed fetch or any other exception only hides the progress
     * bar and leaves storesList as it was.
     */
    suspend fun getInfo() {
        try {
            view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            view?.findViewById<ProgressBar>(R.id.progressBar)?.bringToFront()

            val storeRespCall = RetrofitClient.buildService(
                AdminServices::class.java,
                instanceConfig.getUUID()).getStoresInfo()

            storesList = storeRespCall.await()

            if (checkPermission()) {
                mSupportMapFragment?.getMapAsync(this)
            } else {
                requestPermission()
            }

            view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        } catch (e: Exception) {
            view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE

            e.printStackTrace()
        }
    }

    private fun checkCallPermission() : Boolean {
        return ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestCallPermission(REQUEST_CODE: Int) {
        ActivityCompat.requestPermissions(
            this.activity!!,
            arrayOf(Manifest.permission.CALL_PHONE),
            REQUEST_CODE
        )
    }

    /**
     * Checks the permission again and does nothing if it is missing, because ACTION_CALL dials
     * directly without showing the dialer first.
     */
    private fun makeCall(phoneNumber: String) {
        val callIntent = Intent(Intent.ACTION_CALL)
        callIntent.data = Uri.parse("tel:$phoneNumber")

        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            startActivity(callIntent)
        }
    }

    /**
     * Location results need two entries, both granted, before the map is requested; otherwise a
     * snackbar shows the permission message. A granted call result places the call to the number
     * saved in cellphone.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults
        )

        if (requestCode == REQUEST_LOCATION) {
            // Indexes 0 and 1 follow the order of the array in requestPermission: fine location,
            // then coarse location.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                mSupportMapFragment?.getMapAsync(
                    this
                )
            } else {
                Snackbar.make(this.activity!!.findViewById(android.R.id.content), R.string.permissionLocation, Snackbar.LENGTH_SHORT).show()
            }
        }else if (requestCode == CALL_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                makeCall(cellphone!!)
            }
        }
    }
}
