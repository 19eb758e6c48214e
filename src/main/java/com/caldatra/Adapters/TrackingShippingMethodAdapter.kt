/*
 * Renders each shipping method of a tracked order as a card and picks one of three binding paths
 * by shippingMethodId. IDs 1 and 2 show text, tracking steps, the status pipeline and the
 * products. ID 3 adds a formatted store address and a map pinned on the store. ID 4 adds a locked
 * map and a four-step progress bar, both driven by socket.io "tracking" and "pipeline" events that
 * are posted to the main thread. Each binding path stores shippingMethodId before requesting its
 * map, because the asynchronous onMapReady uses that value to choose how to draw.
 */
package com.caldatra.Adapters

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.caldatra.Network.OrderTrackingInformation
import com.caldatra.Network.ShippingMethodOrderTracking
import com.caldatra.Network.ShippingMethodStore
import com.caldatra.R
import com.caldatra.Utils.Session
import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.IO
import com.github.nkzawa.socketio.client.Socket
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import java.net.URISyntaxException

import org.json.JSONObject

class TrackingShippingMethodAdapter : RecyclerView.Adapter<TrackingShippingMethodAdapter.ViewHolder>() {

    /**
     * Read by getItemCount, so the list shows nothing until the TrackingShippingMethodAdapter
     * function supplies data. The function stores the caller's list object itself, not a copy.
     */
    private var shippingMethods: MutableList<ShippingMethodOrderTracking> = arrayListOf()
    /**
     * Only the ID 4 path reads this, and onBindViewHolder asserts it with !!, so a hot-shopping
     * item bound while this is null throws NullPointerException.
     */
    private var orderInformation: OrderTrackingInformation? = null
    /**
     * RecyclerView always calls onCreateViewHolder before it binds a holder, so this is set before
     * onBindViewHolder reads it. It is overwritten on every inflation with the parent's context.
     */
    private lateinit var context: Context

    /**
     * This is an ordinary member function named like the class, not a constructor. It replaces
     * both references but calls no notify method, so a list that is already on screen is not
     * redrawn by this call alone.
     */
    fun TrackingShippingMethodAdapter(orderInformation: OrderTrackingInformation?, shippingMethods: MutableList<ShippingMethodOrderTracking>) {
        this.orderInformation = orderInformation
        this.shippingMethods = shippingMethods
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        context = parent.context
        val view = inflater.inflate(R.layout.item_tracking_shipping_method, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return shippingMethods.size
    }
    /**
     * IDs 1 and 2 share one path. Any other ID binds nothing, so a recycled holder would keep the
     * content of its previous item.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = shippingMethods[position]
        when(item.shippingMethodId){
            1,2 -> {
                holder.bind(item,context)
            }
            3 -> {
                holder.clickAndCollect(item,context)
            }
            4 -> {
                holder.hotShopping(item,context,orderInformation!!)
            }
        }
    }

    /**
     * The holder is its own OnMapReadyCallback, so callbacks from both MapViews arrive at
     * onMapReady and are told apart only by the last stored shippingMethodId.
     */
    class ViewHolder(view: View): RecyclerView.ViewHolder(view), OnMapReadyCallback {

        // Main
        private lateinit var context: Context

        // Adapters
        private val mAdapterPipeline: OrderTrackingPipelineAdapter = OrderTrackingPipelineAdapter()
        private val mAdapterProducts: OrderTrackingProductAdapter = OrderTrackingProductAdapter()
        private val mAdapterTrackingSteps: OrderTrackingStepsAdapter = OrderTrackingStepsAdapter()

        // Containers
        private val llClickAndCollectContainer = view.findViewById<LinearLayout>(R.id.llClickAndCollectContainer)
        private val llHotShoppingContainer = view.findViewById<LinearLayout>(R.id.llHotShoppingContainer)
        private val llDeliveryDateContainer = view.findViewById<LinearLayout>(R.id.llDeliveryDateContainer)

        // TextViews
        private val tvStoreName = view.findViewById<TextView>(R.id.tvStoreName)
        private val tvStoreAddress = view.findViewById<TextView>(R.id.tvStoreAddress)
        private val tvDeliveryType = view.findViewById<TextView>(R.id.tvDeliveryType)
        private val tvDealerName = view.findViewById<TextView>(R.id.tvDealerName)

        // RecyclerViews
        private val rvOrderPipeline = view.findViewById<RecyclerView>(R.id.rvOrderPipeline)
        private val rvProducts = view.findViewById<RecyclerView>(R.id.rvProducts)
        private val rvTrackingPipeline = view.findViewById<RecyclerView>(R.id.rvTrackingPipeline)

        // Map views
        private val mapView = view.findViewById<MapView>(R.id.mapView)
        private val mapViewHotShopping = view.findViewById<MapView>(R.id.mapViewHotShopping)

        // HotShopping Map Vars
        private val tvTrackingPipelineStep1 = view.findViewById<TextView>(R.id.tvTrackingPipelineStep1)
        private val tvTrackingPipelineStep2 = view.findViewById<TextView>(R.id.tvTrackingPipelineStep2)
        private val tvTrackingPipelineStep3 = view.findViewById<TextView>(R.id.tvTrackingPipelineStep3)
        private val tvTrackingPipelineStep4 = view.findViewById<TextView>(R.id.tvTrackingPipelineStep4)
        private val sbTrackingPipeline = view.findViewById<SeekBar>(R.id.sbTrackingPipeline)
        /**
         * These are the store coordinates used by the ID 3 map branch in onMapReady. The bind path
         * falls back to 0.0 when the store or a coordinate is missing.
         */
        private var lat:Double = 0.0
        private var lng:Double = 0.0
        private lateinit var mMap: GoogleMap
        private lateinit var markerPinDealer: BitmapDescriptor
        private lateinit var markerPinCustomer: BitmapDescriptor
        private val markerList: MutableList<Marker> = mutableListOf()
        private var orderFolio = ""
        /**
         * This is the customer delivery point for ID 4. It is drawn as the customer pin and is the
         * first camera target.
         */
        private var destinationLat:Double = 0.0
        private var destinationLng:Double = 0.0
        /**
         * Each binding path sets this before calling getMapAsync, and onMapReady uses it to choose
         * a branch.
         */
        private var shippingMethodId = 0
        /**
         * hotShopping calls session.init before getCode is read for the registration payload.
         */
        private val session: Session = Session()

        // SOCKET
        private var mSocket: Socket? = null

        /**
         * All three optional containers are hidden, so a holder recycled from an ID 3 or ID 4 item
         * stops showing its map area. If the tracking list is null or empty, rvTrackingPipeline
         * keeps whatever visibility and adapter it had before.
         */
        fun bind(item: ShippingMethodOrderTracking, context: Context) {

            // Initiate variables
            this.context = context
            shippingMethodId = item.shippingMethodId

            // Hide containers
            llDeliveryDateContainer?.visibility = View.GONE
            llClickAndCollectContainer?.visibility = View.GONE
            llHotShoppingContainer?.visibility = View.GONE

            // Set texts
            tvStoreName?.text = item.store?.name
            tvDeliveryType?.text = item.shippingMethodName

            // Set tracking steps
            if (!item.tracking.isNullOrEmpty()) {
                mAdapterTrackingSteps.OrderTrackingStepsAdapter(item.tracking)
                rvTrackingPipeline?.setHasFixedSize(true)
                rvTrackingPipeline?.layoutManager = LinearLayoutManager(context)
                rvTrackingPipeline?.adapter = mAdapterTrackingSteps
                rvTrackingPipeline?.visibility = View.VISIBLE
            }

            // Set other values
            setAdapters(item)

        }

        /**
         * The store address and coordinates are captured here, and the map is drawn later in
         * onMapReady's ID 3 branch.
         */
        fun clickAndCollect(item: ShippingMethodOrderTracking, context: Context){

            // Initiate variables
            this.context = context
            shippingMethodId = item.shippingMethodId

            // Set adapter
            setAdapters(item)

            // Show containers
            llClickAndCollectContainer?.visibility = View.VISIBLE

            // Hide containers
            llDeliveryDateContainer?.visibility = View.GONE
            llHotShoppingContainer?.visibility = View.GONE

            // Set texts
            tvStoreName?.text = item.store?.name
            tvDeliveryType?.text = item.shippingMethodName

            val storeAddress: ShippingMethodStore? = item.store
            // Each part carries its own separator and collapses to "" when blank. For example,
            // street "Main", number "12", type "Col.", location "Centro", municipality "North",
            // state "West" and zip "100" give "Main # 12\nCol. Centro\nNorth, West\nC.P 100".
            val street = if(storeAddress?.street.isNullOrEmpty()) "" else "${storeAddress?.street}"
            val streetNumber = if(storeAddress?.exteriorNumber.isNullOrEmpty()) "" else " # ${storeAddress?.exteriorNumber}\n"
            val streetSettlementType = if(storeAddress?.locationType.isNullOrEmpty()) "" else "${storeAddress?.locationType} "
            val streetSettlement = if(storeAddress?.location.isNullOrEmpty()) "" else "${storeAddress?.location}\n"
            val municipality = if(storeAddress?.municipality.isNullOrEmpty()) "" else "${storeAddress?.municipality}, "
            val state = if(storeAddress?.state.isNullOrEmpty()) "" else "${storeAddress?.state}\n"
            val zip = if(storeAddress?.zip.isNullOrEmpty()) "" else "C.P ${storeAddress?.zip}"

            tvStoreAddress?.text = "$street$streetNumber$streetSettlementType$streetSettlement$municipality$state$zip"
            lat = item.store?.lat ?: 0.0
            lng = item.store?.lng ?: 0.0

            // Create the map
            mapView?.onCreate(null)
            mapView?.getMapAsync(this)
        }

        /**
         * This path needs the order folio and delivery address as well as the item. It opens the
         * live socket and sets the initial progress from item.calzzamovilStatus.
         */
        fun hotShopping(item: ShippingMethodOrderTracking, context: Context, orderInformation: OrderTrackingInformation) {

            // Initiate variables
            shippingMethodId = item.shippingMethodId
            this.context = context
            this.orderFolio = orderInformation.folio
            session.init(context)

            //Disables seekbar on touch
            sbTrackingPipeline?.setOnTouchListener { v, event -> true }

            // Get customer delivery coordinates from order info
            destinationLat = orderInformation.address?.lat ?: 0.0
            destinationLng = orderInformation.address?.lng ?: 0.0

            // Initiate dealer location map
            mapViewHotShopping?.onCreate(null)
            mapViewHotShopping?.getMapAsync(this)

            // Load markers
            markerPinDealer = getBitmapDescriptor(context, R.drawable.ic_package_ixtetec, 1)!!
            markerPinCustomer = getBitmapDescriptor(context, R.drawable.home_delivery, 2)!!

            // Show containers
            llHotShoppingContainer?.visibility = View.VISIBLE

            // Hide containers
            llDeliveryDateContainer?.visibility = View.GONE
            llClickAndCollectContainer?.visibility = View.GONE

            // Set texts
            tvStoreName?.text = item.store?.name
            tvDeliveryType?.text = item.shippingMethodName
            tvDealerName?.text = item.dealer

            // Set adapter
            setAdapters(item)

            //socket connection for tracking
            try {
                mSocket?.off()
                mSocket?.disconnect()
                mSocket = IO.socket(context.getString(R.string.trackingUrl))

                mSocket?.let {
                    it.connect()
                }

                // The server is told which order this client follows: the folio plus the session
                // user code, sent as the "registration" event.
                val obj = JSONObject()
                obj.put("folio", orderFolio)
                obj.put("userId", session.getCode())
                mSocket!!.emit("registration", obj)

                //Registers emitter listeners for updating the states
                mSocket!!.on("tracking", onTracking)
                mSocket!!.on("pipeline", onPipeline)


            } catch(e: URISyntaxException){
                e.printStackTrace()
            }

            // The first stage comes from the bound item, and later "pipeline" events move the bar
            // from this starting point.
            val pipeline = item.calzzamovilStatus
            setActivePipeline(pipeline)

        }

        /**
         * The child adapters are loaded through their same-named setter functions. The pipeline
         * uses a flexbox row with SPACE_BETWEEN so its steps spread across the full width and
         * align at the bottom.
         */
        fun setAdapters(item: ShippingMethodOrderTracking){

            mAdapterPipeline.OrderTrackingPipelineAdapter(item.statusArray, item.currentStatus)
            mAdapterProducts.OrderTrackingProductAdapter(item.products)

            // Set pipeline visually as flexbox
            val flexBoxLayoutManager = FlexboxLayoutManager(context)
            flexBoxLayoutManager.flexDirection = FlexDirection.ROW
            flexBoxLayoutManager.justifyContent = JustifyContent.SPACE_BETWEEN
            flexBoxLayoutManager.alignItems = AlignItems.FLEX_END
            rvOrderPipeline?.setHasFixedSize(true)
            rvOrderPipeline?.layoutManager = flexBoxLayoutManager
            rvOrderPipeline?.adapter = mAdapterPipeline
            rvOrderPipeline?.visibility = View.VISIBLE

            // Set products in card
            rvProducts?.setHasFixedSize(true)
            rvProducts?.layoutManager = LinearLayoutManager(context)
            rvProducts?.adapter = mAdapterProducts
            rvProducts?.visibility = View.VISIBLE

        }

        /**
         * Any exception while drawing is caught and printed, so a failed map leaves the card blank
         * instead of crashing.
         */
        override fun onMapReady(googleMap: GoogleMap) {

            try {
                val coordinates = LatLng(lat, lng)
                mMap = googleMap

                when (shippingMethodId) {
                    3 -> {
                        //initiate map
                        googleMap.addMarker(MarkerOptions().position(coordinates))
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinates, 17.0f))
                        mapView?.onResume()
                    }

                    4 -> {
                        // Setting the minimum and maximum zoom to the same 16.5 locks the zoom
                        // level. Together with disabling gestures, the camera then moves only
                        // through setCustomerLocation and setDealerLocation.
                        googleMap.maxZoomPreference = 16.5f
                        mMap.minZoomPreference = 16.5f
                        mMap.uiSettings.setAllGesturesEnabled(false)
                        mapViewHotShopping?.onResume()
                        setCustomerLocation()

                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        // HotShopping map locations
        private fun setCustomerLocation() {

            try {
                // Clearing removes every marker, so before the first "tracking" event the map
                // shows only the customer area with no pins.
                mMap.clear()
                val customerLocation = LatLng(destinationLat, destinationLng)
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(customerLocation, 16.5f))

            } catch (ex:Exception){
                ex.printStackTrace()
            }

        }

        /**
         * Every event redraws the whole scene: it clears the map, adds the customer pin, centres
         * the camera on the dealer, and adds a flat dealer marker turned by orientation degrees. A
         * flat marker lies on the map surface, so its heading stays tied to the map.
         */
        private fun setDealerLocation(lat: Double, lng: Double, orientation: Float) {
            try {
                val dealerLocation = LatLng(lat, lng)

                mMap.clear()

                val customerLocation = LatLng(destinationLat, destinationLng)

                mMap.addMarker(
                    MarkerOptions()
                        .position(customerLocation)
                        .icon(markerPinCustomer)
                )

                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(dealerLocation, 16.5f))

                val dealerMarker = mMap.addMarker(
                    MarkerOptions()
                        .position(dealerLocation)
                        .icon(markerPinDealer)
                        .flat(true)
                )
                // Marker.rotation is set after creation because addMarker returns the marker, and
                // this orientation comes straight from the socket payload.
                dealerMarker.rotation = orientation

                markerList.add(dealerMarker)
            } catch (ex: Exception){
                ex.printStackTrace()
            }
        }

        /**
         * Stage n colours steps 1 through n black and the rest gray, and targets n × 25 progress.
         * For example, stage 3 gives steps 1–3 black, step 4 gray, and a target of 75.
         */
        private fun setActivePipeline(pipeline: Int) {
            // Any stage outside 1–4 leaves the text colours unchanged and keeps this 0, so the bar
            // animates back to empty.
            var progressValue = 0

            when (pipeline) {
                1 -> {
                    tvTrackingPipelineStep1?.setTextColor(context.getColor(R.color.colorBlack))
                    tvTrackingPipelineStep2?.setTextColor(context.getColor(R.color.colorGray))
                    tvTrackingPipelineStep3?.setTextColor(context.getColor(R.color.colorGray))
                    tvTrackingPipelineStep4?.setTextColor(context.getColor(R.color.colorGray))
                    progressValue = 25
                }

                2 -> {
                    tvTrackingPipelineStep1?.setTextColor(context.getColor(R.color.colorBlack))
                    tvTrackingPipelineStep2?.setTextColor(context.getColor(R.color.colorBlack))
                    tvTrackingPipelineStep3?.setTextColor(context.getColor(R.color.colorGray))
                    tvTrackingPipelineStep4?.setTextColor(context.getColor(R.color.colorGray))
                    progressValue = 50
                }

                3 -> {
                    tvTrackingPipelineStep1?.setTextColor(context.getColor(R.color.colorBlack))
                    tvTrackingPipelineStep2?.setTextColor(context.getColor(R.color.colorBlack))
                    tvTrackingPipelineStep3?.setTextColor(context.getColor(R.color.colorBlack))
                    tvTrackingPipelineStep4?.setTextColor(context.getColor(R.color.colorGray))
                    progressValue = 75
                }

                4 -> {
                    tvTrackingPipelineStep1?.setTextColor(context.getColor(R.color.colorBlack))
                    tvTrackingPipelineStep2?.setTextColor(context.getColor(R.color.colorBlack))
                    tvTrackingPipelineStep3?.setTextColor(context.getColor(R.color.colorBlack))
                    tvTrackingPipelineStep4?.setTextColor(context.getColor(R.color.colorBlack))
                    progressValue = 100
                }
            }

            sbTrackingPipeline?.let {
                // The animation starts from the bar's current progress, so a jump from 25 to 75
                // glides over 1000 ms instead of snapping.
                val animator = ValueAnimator.ofInt(it.progress, progressValue)
                animator.duration = 1000
                animator.addUpdateListener { animator ->
                    val progress = animator.animatedValue as Int
                    it.progress = progress
                }

                animator.start()
            }
        }

        //SOCKET LISTENERS
        private val onTracking = Emitter.Listener { args ->

            Handler(Looper.getMainLooper()).post(Runnable {
                val data = args[0] as JSONObject
                val lat: String
                val lng: String
                val orientation: Double
                try {
                    lat = data.getString("lat")
                    lng = data.getString("lng")
                    orientation = data.getDouble("orientation")
                    setDealerLocation(lat.toDouble(), lng.toDouble(), orientation.toFloat())

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            })
        }

        /**
         * A "pipeline" event carries an integer stage. Any value is passed to setActivePipeline,
         * so values outside 1–4 reset the bar to 0.
         */
        private val onPipeline = Emitter.Listener { args ->

            Handler(Looper.getMainLooper()).post(Runnable {
                val data = args[0] as JSONObject
                val pipeline: Int

                try {
                    pipeline = data.getInt("pipeline")
                    setActivePipeline(pipeline)
                } catch (e: Exception){
                    e.printStackTrace()
                }
            })
        }

        //Get map custom marker
        private fun getBitmapDescriptor(context: Context, id: Int, opt: Int): BitmapDescriptor? {
            // The drawable is drawn onto a fixed-size ARGB_8888 bitmap so a vector resource can be
            // used as a marker icon through BitmapDescriptorFactory.fromBitmap.
            val vectorDrawable: Drawable? = context.getDrawable(id)

            if (vectorDrawable != null){
                val height: Int
                val width: Int

                if (opt == 1){
                    width = 60
                    height = 60
                } else {
                    width = 90
                    height = 90
                }

                // The bounds must match the bitmap size before drawing, or the drawable would draw
                // at its own size and be cut off or leave empty space on the canvas.
                vectorDrawable.setBounds(0, 0, width, height)
                val bitmap =
                    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                vectorDrawable.draw(canvas)
                return BitmapDescriptorFactory.fromBitmap(bitmap)
            }else{
                return null
            }
        }
    }
}
