/*
 * Runs a three-step checkout screen (shipping, payment method, confirmation) whose position is
 * held in currentStep and shown by setStepView, which switches which of three scroll containers is
 * visible. On creation it loads the user's addresses, stores the favorite's zip in Session, then
 * fetches checkout details for that zip (or the session zip), which fill the product list with
 * shipping options, the address card and map, the payment method list and the saved card lists.
 * Adapter callbacks and activity results change the shipping method, favorite address, card or
 * payment method, and every server change that reports success ends by calling getCheckoutInfo
 * again to redraw. Network work runs as suspend functions on a main-thread MainScope cancelled in
 * onDestroy, and the map is only touched after onMapReady has set mMap.
 */
package com.ixtetec.Activities.Checkout

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixtetec.Adapters.CheckoutAddressUserAdapter
import com.ixtetec.Adapters.CheckoutCardsUserAdapter
import com.ixtetec.Adapters.CheckoutShippingMethodAdapter
import com.ixtetec.Adapters.ReDesign.PaymentMethodsAdapterDesign
import com.ixtetec.Interfaces.CheckoutShippingMethodInterface
import com.ixtetec.Interfaces.ReDesign.OnPaymentMethodCheckoutClick
import com.caldatra.Activities.AccountOptions.Address.AddAddressActivity
import com.caldatra.Activities.AccountOptions.Cards.AddCardActivity
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Interfaces.OnAddressClick
import com.caldatra.Interfaces.OnCardsClick
import com.caldatra.Network.AddressResponse
import com.caldatra.Network.AdminServices
import com.caldatra.Network.CardResponse
import com.caldatra.Network.DataNewItemCart
import com.caldatra.Network.FavoriteAddress
import com.caldatra.Network.FavoriteAddressRequest
import com.caldatra.Network.NewItemCartRequest
import com.caldatra.Network.PaymentMethodsResponse
import com.caldatra.Network.ProductsCart
import com.caldatra.Network.RetrofitClient
import com.caldatra.Network.ShippingMethodSelectedRequest
import com.caldatra.Network.ValidateCredivale
import com.caldatra.Network.ValidateCredivaleRequest
import com.caldatra.R
import com.caldatra.Utils.Session
import com.caldatra.Utils.Utilities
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

import kotlinx.android.synthetic.main.activity_checkout_shipping.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Acts as the map-ready callback and as the click listener handed to the shipping, address,
 * payment method and card adapters, so all of their events come back into this activity's shared
 * state.
 */
class CheckoutShippingActivity : AppCompatActivity(), OnMapReadyCallback,
    CheckoutShippingMethodInterface, OnAddressClick, OnPaymentMethodCheckoutClick, OnCardsClick {
    /**
     * Built once in onCreate from home_delivery with option 2, which getBitmapDescriptor turns
     * into a 90x90 bitmap.
     */
    private lateinit var markerPinCustomer: BitmapDescriptor
    private val REQUEST_ADDRESS: Int = 200 //Request code for adding a new address
    /**
     * Request codes passed to startActivityForResult; onActivityResult branches on them,
     * SELECT_STORE for the store pickup choice and NEW_CARD after a card is added.
     */
    private val SELECT_STORE: Int = 201
    private val NEW_CARD: Int = 202
    /**
     * Assigned only in onMapReady; setAddressLocation checks isInitialized because checkout data
     * can arrive before the map is ready.
     */
    private lateinit var mMap: GoogleMap
    /**
     * Kept as fields so the address and card click callbacks can dismiss the dialog that produced
     * the click; a new dialog replaces each reference every time one is shown.
     */
    var adressDialog: android.app.AlertDialog? = null
    var cardsDialog: android.app.AlertDialog? = null

    private val session: Session = Session()
    private var mFirebaseAnalytics: AppFirebaseAnalytics = AppFirebaseAnalytics()
    private val mAdapter: CheckoutShippingMethodAdapter = CheckoutShippingMethodAdapter()
    private val addressAdapter: CheckoutAddressUserAdapter = CheckoutAddressUserAdapter()
    private val cardsAdapter: CheckoutCardsUserAdapter = CheckoutCardsUserAdapter()
    private val paymentsAdapter: PaymentMethodsAdapterDesign = PaymentMethodsAdapterDesign()
    /**
     * 1 = shipping, 2 = payment method, 3 = confirmation; back navigation, the next button and
     * setStepView all read or change it.
     */
    var currentStep: Int = 1
    /**
     * Filled by getAddressUser and read by showDialogAddress to decide between the list and the
     * empty state.
     */
    var addressUSer: ArrayList<AddressResponse> = arrayListOf()
    /**
     * Null means only a city and zip are known, in which case setShippingMethod rejects options 1
     * and 3 and the map shows its default point.
     */
    private var selectedAddress: AddressResponse? = null
    /**
     * Resolved in getCheckoutInfo from the favorite zip, falling back to the session zip, and
     * passed to buildService for the checkout detail call.
     */
    var zipCode: String = ""
    /**
     * Set together with productSelected by the shipping adapter callback; both identify the cart
     * line that setShippingMethod updates.
     */
    var positionSelected: Int = 0
    var productSelected: ProductsCart?=null
    /**
     * Saved card lists taken from the card payment groups with id 5 and id 9; changeCardUser
     * chooses between them by payment id.
     */
    var netPayCards: ArrayList<CardResponse> = arrayListOf()
    var openPayCards: ArrayList<CardResponse> = arrayListOf()
    /**
     * Set to 5 or 9 in changeCardUser so onCardsClick can tell the payment adapter which card
     * group the picked card belongs to.
     */
    var optionCardSelect: Int = 0
    private var selectedPaymentMethod: PaymentMethodsResponse? = null
    private var selectedCard: CardResponse? = null
    var changeCard: Boolean = false
    /**
     * Result of the last server validation in validateCredivale; validatePaymentMethod requires it
     * to be true for method id 2.
     */
    private var statusVale: Boolean = false
    /**
     * Coroutines here run on the main thread, so code after each await can update views directly;
     * the scope is cancelled in onDestroy.
     */
    private val scope = MainScope()


    /**
     * Order matters: session.init comes first because analytics and getAddressUser read the
     * session, and the map and address loading both start here and may finish in either order.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_checkout_shipping)

        session.init(this)
        // The !! throws if the drawable cannot be loaded, since getBitmapDescriptor returns null
        // in that case.
        markerPinCustomer = getBitmapDescriptor(this, R.drawable.home_delivery, 2)!!
        //Inicializar el analytics
        mFirebaseAnalytics.init(this, session.getAnalyticsId(), "Checkout_StepShipping")

        mFirebaseAnalytics.eventBeginCheckout(this, session)

        //Inicializar el mapa
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // onMapReady is called later, once the map is available.
        mapFragment.getMapAsync(this)

        // getAddressUser chains into getCheckoutInfo, so this one launch loads the whole screen.
        scope.launch(Dispatchers.Main) {
            getAddressUser()
        }

        setToolbar()

        configControls()
    }

    /**
     * Clears the stored favorite zip, reloads the address list and stores the zip of the favorite;
     * if several are marked favorite, the last one in the list wins, e.g. [A fav, B not, C fav]
     * stores C's zip.
     */
    private suspend fun getAddressUser() {
        try {
            // Cleared first so a favorite from an earlier load is not reused when the user no
            // longer has one.
            session.setZipCodeFavorite("")
            val call = RetrofitClient.buildService(AdminServices::class.java, this).getAddressUser()
            addressUSer = call.await()
            var item: AddressResponse
            for (i in 0 until addressUSer.size) {
                item = addressUSer[i]
                if (item.favorite) {
                    session.setZipCodeFavorite(item.zip)
                }
            }
            // Launched as a separate coroutine instead of being awaited, so this function returns
            // before the checkout info has loaded.
            scope.launch(Dispatchers.Main) {
                getCheckoutInfo()
            }

        } catch (e: Exception) {
            // Checkout info still loads when the address call fails; getCheckoutInfo then falls
            // back to the session zip.
            scope.launch(Dispatchers.Main) {
                getCheckoutInfo()
            }
            e.printStackTrace()
        }
    }

    /**
     * The home-as-up indicator set here is handled in onOptionsItemSelected with the same step
     * logic as the back button.
     */
    private fun setToolbar() {
        setSupportActionBar(findViewById(R.id.main_toolbar) as Toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_back)
            supportActionBar!!.title = "Regresar"
        }
    }

    /**
     * Steps back one checkout step at a time, e.g. 3 to 2 to 1, and only leaves the screen with
     * RESULT_CANCELED from step 1.
     */
    override fun onBackPressed() {
        if(currentStep > 1){
            currentStep--
            setStepView()
        } else {
            super.onBackPressed()
            setResult(Activity.RESULT_CANCELED, Intent())
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            if(currentStep > 1){
                currentStep--
                setStepView()
            } else {
                super.onBackPressed()
                setResult(Activity.RESULT_CANCELED, Intent())
                finish()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * Wires the screen buttons; the single next button advances from step 1 only when the shipping
     * adapter reports no errors, and from step 2 only when validatePaymentMethod passes, while at
     * step 3 it does nothing.
     */
    private fun configControls(){
        btnAddAddress.setOnClickListener{
            showAddAddress()
        }

        tvChangeAddress.setOnClickListener {
            showDialogAddress()
        }

        btnNexStepShopping.setOnClickListener{
            if(currentStep == 1){
                // A null or empty string means every product has a valid shipping choice; any
                // other text is shown as the error message.
                val errors = mAdapter.validateShipping()

                if(errors.isNullOrEmpty()){
                    goToPaymentMethod()
                }else{
                    showDialogError(errors)
                }
            } else if(currentStep == 2){
                validatePaymentMethod()
            }
        }

        // Goes back one step, e.g. from confirmation (3) to payment (2), to change the payment
        // method.
        tvChangePayment.setOnClickListener{
            currentStep--
            setStepView()
        }
    }

    /**
     * Shows a one-button error dialog with the given text; the cancel button is hidden, so Accept
     * only dismisses.
     */
    private fun showDialogError(message: String){
        val dialogBuilder = android.app.AlertDialog.Builder(this)

        val inflater: LayoutInflater = this.getLayoutInflater()
        val dialogView: View = inflater.inflate(R.layout.dialog_confirm_basic, null)
        dialogBuilder.setView(dialogView)

        val tvAction = dialogView.findViewById(R.id.tvAction) as TextView
        val tvQuestion = dialogView.findViewById(R.id.tvQuestion) as TextView
        val btnAccept = dialogView.findViewById(R.id.btnAccept) as Button
        val btnCancel = dialogView.findViewById(R.id.btnCancel) as Button

        val alertDialog = dialogBuilder.create()

        btnCancel.visibility = View.GONE

        btnAccept.setOnClickListener{
            alertDialog.dismiss()
        }

        tvAction.text = "Error"
        tvQuestion.text = message
        btnAccept.text = "Aceptar"
        btnCancel.text = "Salir"

        btnCancel.visibility = View.INVISIBLE

        alertDialog.show()
    }

    /**
     * Both step helpers only increment currentStep; callers must run the validation for the
     * current step before calling them.
     */
    private fun goToPaymentMethod(){
        currentStep++
        setStepView()
    }

    private fun goToConfirm(){
        currentStep++
        setStepView()
    }

    /**
     * The REQUEST_ADDRESS result makes onActivityResult reload the address list and then the
     * checkout info.
     */
    private fun showAddAddress(){
        val i = Intent(this, AddAddressActivity::class.java)
        i.putExtra("action", "newAddress")
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivityForResult(i, REQUEST_ADDRESS)
    }

    /**
     * Builds a fresh address picker on each call; picking an address comes back through
     * onAddressClick, and Accept opens the add-address screen instead.
     */
    private fun showDialogAddress(){
        val dialogBuilder = AlertDialog.Builder(this)

        val inflater: LayoutInflater = this.getLayoutInflater()
        val dialogView: View = inflater.inflate(R.layout.dialog_select_address, null)
        dialogBuilder.setView(dialogView)

        val btnCancel = dialogView.findViewById(R.id.btnCancel) as Button
        val btnAccept = dialogView.findViewById(R.id.btnAccept) as Button
        val rvAddressUser = dialogView.findViewById(R.id.rvAddressUser) as RecyclerView
        val containerAddressEmpty = dialogView.findViewById(R.id.containerAddressEmpty) as LinearLayout

        adressDialog = dialogBuilder.create()

        btnAccept.setOnClickListener{
            showAddAddress()
            adressDialog?.dismiss()
        }

        btnCancel.setOnClickListener{
            adressDialog?.dismiss()
        }

        //Configurar el recycler view
        if(addressUSer.isEmpty()){
            containerAddressEmpty.visibility = View.VISIBLE
            rvAddressUser.visibility = View.GONE
        } else{
            containerAddressEmpty.visibility = View.GONE
            rvAddressUser.visibility = View.VISIBLE
            // Passes the list and this activity as listener, so a tapped row calls onAddressClick.
            addressAdapter.CheckoutAddressUserAdapter(addressUSer, this)
            rvAddressUser.setHasFixedSize(true)
            rvAddressUser.layoutManager = LinearLayoutManager(this)
            rvAddressUser.adapter = addressAdapter
        }

        adressDialog!!.show()

    }

    /**
     * Formats selectedAddress into the address card and recenters the map; the !! sits inside the
     * try, so a null address is only logged.
     */
    private fun showAddress(){

        try {
            val address = selectedAddress!!

            var streetNumber = ""
            // An interior number is appended in parentheses, e.g. street "Main", exterior "10",
            // interior "B" gives "Main #10 (B)".
            if(address.interiorNumber.isNotEmpty()){
                streetNumber = " (" + address.interiorNumber + ")"
            }

            var alias = address.alias
            // Without an alias the card title falls back to the recipient's first and last name.
            if(alias.isNullOrEmpty()){
                alias = address.name + " " + address.lastName
            }

            tvAddressAlias.text = alias

            val addressContent = TextUtils.concat(
                address.street + " #" + address.exteriorNumber + streetNumber, "\n",
                address.type + " " + address.location, "\n",
                address.municipality + ", " + address.state + "\n",
                "C.P. " + address.zip
            )

            containerAddressSelected.visibility = View.VISIBLE
            tvAddress.text = addressContent.toString()
            setAddressLocation()

        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Min and max zoom are both 15 and scrolling is off, so the map acts as a fixed preview around
     * one point.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        try {
            mMap = googleMap
            mMap.setMaxZoomPreference(15f);
            mMap.setMinZoomPreference(15f);
            val uiSettings = mMap.uiSettings
            uiSettings.setScrollGesturesEnabled(false)
            // Covers the case where checkout info arrived before the map was ready.
            setAddressLocation()
        }catch (e: Exception){
            e.printStackTrace()
        }

    }

    /**
     * Centers the map at zoom 15 on the selected address, or on a fixed default point when none is
     * selected, and adds a marker; markers from earlier calls are not removed here.
     */
    private fun setAddressLocation(){
        if (!::mMap.isInitialized) return
        try{
            if(selectedAddress != null){
                val addressLocation = LatLng(selectedAddress!!.lat, selectedAddress!!.lng)
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(addressLocation, 15f))
                mMap.addMarker(MarkerOptions().position(addressLocation))
            }else{
                val addressLocation = LatLng(24.7990422, -107.3959509)
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(addressLocation, 15f))
                mMap.addMarker(MarkerOptions().position(addressLocation))

            }

        } catch (e: Exception){
            // Any failure above falls back to the point named mexicoCenter at zoom 4.1.
            val mexicoCenter = LatLng(23.5806629, -102.4848047)
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mexicoCenter, 4.1f))
        }
    }

    /**
     * Draws the drawable into an ARGB_8888 bitmap of a fixed size and wraps it for map markers;
     * option 1 gives 40x90, any other option 90x90, and a missing drawable returns null.
     */
    fun getBitmapDescriptor(context: Context, drawableId: Int, option: Int): BitmapDescriptor? {
        val drawable: Drawable?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = context.getDrawable(drawableId)
        } else {
            drawable = ContextCompat.getDrawable(context, drawableId)
        }
        return if (drawable != null) {
            val width = if(option == 1) 40 else 90
            val height: Int = 90
            drawable.setBounds(0, 0, width, height)
            val bitmap =
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.draw(canvas)
            BitmapDescriptorFactory.fromBitmap(bitmap)
        } else null
    }

    /**
     * Handles the three screens started from here; only SELECT_STORE has a non-OK branch, which
     * tells the user a store must be chosen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode == Activity.RESULT_OK){
            if (requestCode == REQUEST_ADDRESS) {
                Snackbar.make(
                    findViewById(android.R.id.content),
                    "Se ha guardado la dirección correctamente",
                    Snackbar.LENGTH_SHORT
                ).show()
                scope.launch(Dispatchers.Main){
                    getAddressUser()
                }
            } else if(requestCode == SELECT_STORE){
                // A missing extra becomes "" so the later branch!! in setShippingMethod cannot
                // throw; the empty value is then rejected there with an error dialog.
                var branch = data?.extras?.getString("branch")
                if(branch.isNullOrEmpty()){
                    branch = ""
                }
                scope.launch(Dispatchers.Main){
                    // Shipping method 2 is the store pickup option, applied to the cart line saved
                    // in productSelected.
                    setShippingMethod(2, branch, "")
                }
            } else if(requestCode == NEW_CARD){
                // selectedCard is cleared so getCheckoutInfo reloads netPayCards and openPayCards,
                // which now include the new card.
                changeCard = true
                paymentsAdapter.unselectCards()
                selectedCard = null
                scope.launch(Dispatchers.Main){
                    getCheckoutInfo()
                }
            }
        }else{
            if(requestCode == SELECT_STORE){
                showDialogError("Es necesario seleccionar una tienda para recoger tu producto")
            }
        }

    }



    /**
     * Any value outside 1..3 leaves the visible views unchanged.
     */
    fun setStepView(){
        when(currentStep){
            1 -> {
                setStepShipping()
            }
            2 ->{
                setStepPayment()
            }
            3 ->{
                setStepConfirm()
            }
        }
    }

    fun setStepShipping(){
        nsvContentShipping.visibility = View.VISIBLE
        nsvContentPayment.visibility = View.GONE
        nsvContentConfirm.visibility = View.GONE

        btnNexStepShopping.visibility = View.VISIBLE
    }

    /**
     * The next button is hidden when the payment adapter reports no available payment methods, so
     * the user cannot continue.
     */
    fun setStepPayment(){
        nsvContentShipping.visibility = View.GONE
        nsvContentPayment.visibility = View.VISIBLE
        nsvContentConfirm.visibility = View.GONE

        if(paymentsAdapter.getPaymentsAvailable()){
            btnNexStepShopping.visibility = View.VISIBLE
        }else{
            btnNexStepShopping.visibility = View.GONE
        }

    }

    fun setStepConfirm(){
        nsvContentShipping.visibility = View.GONE
        nsvContentPayment.visibility = View.GONE
        nsvContentConfirm.visibility = View.VISIBLE

        btnNexStepShopping.visibility = View.VISIBLE
    }

    /**
     * Reloads the checkout detail for the resolved zip and redraws the payment list every time,
     * but the card lists only when no card is selected and the address, totals and products only
     * at step 1.
     */
    suspend fun getCheckoutInfo() {
        try {
            zipCode = session.getZipCodeFavorite()
            if (zipCode.isEmpty()) {
                zipCode = session.getZipCode()
            }

            if(zipCode.isEmpty()){
                btnNexStepShopping.visibility = View.VISIBLE
            }

            progressBar.visibility = View.VISIBLE
            btnNexStepShopping.visibility = View.GONE
            // While the call runs the next button is hidden; if the call throws, it stays hidden
            // because only the progress bar is reset in the catch.
            progressBar.bringToFront()

            val call =
                RetrofitClient.buildService(AdminServices::class.java, this, zipCode)
                    .getCheckoutDetail()
            val response = call.await()

            if(response != null){
                btnNexStepShopping.visibility = View.VISIBLE

                setStepView()

                val paymentMethods = response.paymentMethods

                if(paymentMethods != null){


                    // The server returns new objects, so the previous choice is marked again by
                    // matching its id in all three groups, which keeps the selection across
                    // reloads.
                    if(selectedPaymentMethod != null){
                        for (card in paymentMethods.cards){
                            if(card.id == selectedPaymentMethod?.id){
                                card.checked = true
                                card.selected = true
                            }
                        }
                        for (cash in paymentMethods.money){
                            if(cash.id == selectedPaymentMethod?.id){
                                cash.checked = true
                                cash.selected = true
                            }
                        }
                        for (credit in paymentMethods.credit){
                            if(credit.id == selectedPaymentMethod?.id){
                                credit.checked = true
                                credit.selected = true
                            }
                        }
                    }

                    // List order is cards, then credit, then money, whatever order the groups have
                    // in the response.
                    var paymentMethodsList = arrayListOf<PaymentMethodsResponse>()
                    paymentMethodsList.addAll(paymentMethods.cards)
                    paymentMethodsList.addAll(paymentMethods.credit)
                    paymentMethodsList.addAll(paymentMethods.money)

                    paymentsAdapter.PaymentMethodsAdapterDesign(paymentMethodsList, this)

                    rvPaymentMethods.setHasFixedSize(true)
                    rvPaymentMethods.layoutManager = LinearLayoutManager(this)
                    rvPaymentMethods.adapter = paymentsAdapter

                }

                // Refreshing only when no card is selected keeps the lists stable while a card is
                // chosen; NEW_CARD clears the selection to force a refresh.
                if(selectedCard == null){
                    for (card in paymentMethods!!.cards){
                        if (card.id == 5){
                            netPayCards = card.cards
                        }
                        if (card.id == 9){
                            openPayCards = card.cards
                        }
                    }
                }

                // Reloads triggered from the payment step, such as after adding a card, do not
                // rebuild the address, totals or product list.
                if (currentStep == 1){
                    if (response.favoriteAddress == null){
                        // With no favorite address and no zip the empty state asks for an address;
                        // with a zip only, a city placeholder of municipality name and zip is
                        // shown and selectedAddress is reset to null.
                        if(zipCode.isEmpty()){
                            containerAddressEmpty.visibility = View.VISIBLE
                            containerAddressSelected.visibility = View.GONE
                        } else{
                            tvAddressAlias.text = "Ciudad"
                            tvAddress.text = session.getMunicipalityName() + " \n" + zipCode
                            selectedAddress = null
                            setAddressLocation()
                        }
                    }else{
                        containerAddressEmpty.visibility = View.GONE
                        containerAddressSelected.visibility = View.VISIBLE
                        selectedAddress = response.favoriteAddress
                        // Storing the favorite's zip makes the next reload query the same zip.
                        session.setZipCodeFavorite(selectedAddress!!.zip)
                        showAddress()
                    }

                    val paymentInfo = response.paymentInfo
                    if(paymentInfo != null){
                        footeView.visibility = View.VISIBLE
                        tvProductsCount.text = paymentInfo.totalProducts.toString()
                        val helper = Utilities()
                        tvCheckoutSubtotal.text = helper.shortPriceFormat(paymentInfo.subtotal)
                    }

                    // The adapter reports shipping choices back through
                    // CheckoutShippingMethodInterface.
                    mAdapter.CheckoutShippingMethodAdapter(response.products, this)
                    rvProducts.setHasFixedSize(true)
                    rvProducts.layoutManager = LinearLayoutManager(this)
                    rvProducts.adapter = mAdapter
                }



            }

            progressBar.visibility = View.GONE
        } catch (e: Exception){
            progressBar.visibility = View.GONE
            e.printStackTrace()
        }
    }

    /**
     * Maps the adapter option to an action on the tapped cart line: 1 updates the adapter locally,
     * 2 opens the store picker, 3 sends method 1, 4 sends method 3 without a carrier and 5 sends
     * method 3 with the carrier, e.g. option 5 with carrier "X" calls setShippingMethod(3, "",
     * "X").
     */
    override fun CheckoutShippingMethodInterface(product: ProductsCart, option: Int, position: Int, carrierName: String) {
        productSelected = product
        positionSelected = position
        when(option) {
            1 -> {
                mAdapter.updateCart()
            }
            2 -> {
                showSelectStore(product)
            }
            3 -> {
                scope.launch(Dispatchers.Main){
                    setShippingMethod(1, "",  "")
                }

            }
            4 -> {
                scope.launch(Dispatchers.Main){
                    setShippingMethod(3, "", "")
                }

            }
            5 -> {
                scope.launch(Dispatchers.Main){
                    setShippingMethod(3, "", carrierName)
                }

            }
        }

    }

    /**
     * The option argument is not used; the address is only applied when the picker dialog
     * reference exists.
     */
    override fun onAddressClick(address: AddressResponse, option: Int) {
        if(adressDialog != null){
            adressDialog!!.dismiss()
            scope.launch(Dispatchers.Main) {
                changeAddress(address)
            }
        }
    }

    /**
     * Marks the address as favorite on the server and, only when the response says updated, stores
     * its zip and reloads the checkout for it; otherwise the screen is left as it was.
     */
    suspend fun changeAddress(address: AddressResponse?){
        try {
            val call =
                RetrofitClient.buildService(AdminServices::class.java, this)
                    .setFavoriteAddress(
                        FavoriteAddress(
                            FavoriteAddressRequest(address!!.id)
                        )
                    )
            val response = call.await()
            if (response.updated) {
                session.setZipCodeFavorite(address.zip)
                scope.launch(Dispatchers.Main){
                    getCheckoutInfo()
                }
            }
        }catch (e: Exception){
            e.printStackTrace()
        }

    }

    /**
     * The product goes to the store picker as Gson JSON in the "product" extra, and the chosen
     * branch comes back through SELECT_STORE.
     */
    private fun showSelectStore(product: ProductsCart){
        val i = Intent(this, SelectStoreCollectActivity::class.java)
        val json = Gson().toJson(product)
        i.putExtra("product", json)
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivityForResult(i, SELECT_STORE)
    }

    /**
     * Checks the preconditions of the chosen method (1 and 3 need selectedAddress, 2 needs a
     * non-empty branch), shows the collected messages and stops if any failed, otherwise sends the
     * cart line with its new shipping method and reloads when the server reports the update.
     */
    suspend fun setShippingMethod(option: Int, branch: String?, carrierName: String){
        try {
            var errorsText = ""
            if(option == 1 && selectedAddress == null){
                errorsText += "Es necesario seleccionar  una dirección de entrega  "
            }
            if(option == 2){
                if(branch.isNullOrEmpty()){
                    errorsText += "Es necesario seleccionar una tienda para recoger tu producto "
                }
            }
            if(option == 3 && selectedAddress == null){
                errorsText += "Es necesario seleccionar  una dirección de entrega  "
            }

            if(errorsText.isNotEmpty()){
                showDialogError(errorsText)
                return
            }

            // Sends productSelected's code, article, size and quantity along with
            // positionSelected; if productSelected or its selection is null the !! throws and the
            // catch only logs.
            val call =
                RetrofitClient.buildService(AdminServices::class.java, this)
                    .updateShoppingCart(
                        DataNewItemCart(
                            NewItemCartRequest(
                                productSelected!!.code,
                                productSelected!!.selection!!.article,
                                productSelected!!.selection!!.size,
                                productSelected!!.selection!!.quantity,
                                ShippingMethodSelectedRequest(
                                    option,
                                    branch!!,
                                    carrierName
                                ),
                                positionSelected
                            )
                        )
                    )

            val response = call.await()
            if (response.updated) {
                scope.launch(Dispatchers.Main){
                    getCheckoutInfo()
                }
            }

        } catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Choosing a different method id clears the card choice; ids 5 and 9 then take the adapter's
     * default card when none is set, e.g. switching from 5 with a card to 9 drops that card and
     * selects 9's default.
     */
    override fun onPaymentMethodClick(paymentMethod: PaymentMethodsResponse) {
        if (selectedPaymentMethod?.id != paymentMethod.id) {
            paymentsAdapter.unselectCards()
            selectedCard = null
        }
        paymentsAdapter.selectMethod(paymentMethod, selectedCard)
        selectedPaymentMethod = paymentMethod
        tvPaymentMethodName.text = paymentMethod.name

        when(paymentMethod.id){
            1 -> {
                imgPaymentMethod.setImageResource(R.drawable.ic_card_types)
                // The card summary is hidden for every method and shown again only through
                // showCardSelected for ids 5 and 9 when a card exists.
                containerSelectedCard.visibility = View.GONE
            }
            2 -> {
                imgPaymentMethod.setImageResource(R.drawable.ic_logo_credivale_small)
                containerSelectedCard.visibility = View.GONE
            }
            3 -> {
                imgPaymentMethod.setImageResource(R.mipmap.ic_logo_oxxo)
                containerSelectedCard.visibility = View.GONE
            }
            4 -> {
                imgPaymentMethod.setImageResource(R.drawable.ic_paypal)
                containerSelectedCard.visibility = View.GONE
            }
            5 -> {
                imgPaymentMethod.setImageResource(R.drawable.ic_logo_netpay)
                containerSelectedCard.visibility = View.GONE
                if (selectedCard == null){
                    selectedCard = paymentsAdapter.selectCardDefault(5)
                }
                if (selectedCard != null) {
                    showCardSelected()
                }
            }
            9 -> {
                imgPaymentMethod.setImageResource(R.drawable.ic_openpay)
                containerSelectedCard.visibility = View.GONE
                if (selectedCard == null){
                    selectedCard = paymentsAdapter.selectCardDefault(9)
                }
                if (selectedCard != null) {
                    showCardSelected()
                }
            }
            10 -> {
                imgPaymentMethod.setImageResource(R.drawable.ic_paynet)
                containerSelectedCard.visibility = View.GONE
            }
        }


    }

    /**
     * Validation runs only when both folio and amount are filled in; otherwise the click is
     * ignored without a message.
     */
    override fun onValidateValeClick(folio: String, amount: String) {
        if(folio.isNotEmpty() && amount.isNotEmpty()){
            scope.launch(Dispatchers.Main){
                validateCredivale(folio, amount)
            }
        }
    }

    /**
     * Id 5 opens the add-card screen with platform "netpay" and any other id with "openPay"; the
     * NEW_CARD result clears the selection and reloads.
     */
    override fun addCardUser(paymentId: Int) {
        val platform = if (paymentId == 5) "netpay" else "openPay"
        val i = Intent(this, AddCardActivity::class.java)
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        i.putExtra("platform", platform)
        startActivityForResult(i, NEW_CARD)
    }

    /**
     * Shows the saved cards for the given payment id in a two-column grid, or an empty state;
     * optionCardSelect records the group so onCardsClick can pass it on, and Accept opens the
     * add-card screen like addCardUser.
     */
    override fun changeCardUser(paymentId: Int) {
        val dialogBuilder = AlertDialog.Builder(this)

        val inflater: LayoutInflater = this.getLayoutInflater()
        val dialogView: View = inflater.inflate(R.layout.dialog_select_card, null)
        dialogBuilder.setView(dialogView)

        val btnCancel = dialogView.findViewById(R.id.btnCancel) as Button
        val btnAccept = dialogView.findViewById(R.id.btnAccept) as Button
        val rvCardsUser = dialogView.findViewById(R.id.rvCardsUser) as RecyclerView
        val containerEmptyStateCards = dialogView.findViewById(R.id.containerEmptyStateCards) as LinearLayout

        cardsDialog = dialogBuilder.create()

        btnAccept.setOnClickListener{
            val platform = if (paymentId == 5) "netpay" else "openPay"
            val i = Intent(this, AddCardActivity::class.java)
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            i.putExtra("platform", platform)
            startActivityForResult(i, NEW_CARD)
            cardsDialog?.dismiss()
        }

        btnCancel.setOnClickListener{
            cardsDialog?.dismiss()
        }

        //Configurar el recycler view
        if((if (paymentId == 5) netPayCards else openPayCards).isEmpty()){
            containerEmptyStateCards.visibility = View.VISIBLE
            rvCardsUser.visibility = View.GONE
        } else{
            containerEmptyStateCards.visibility = View.GONE
            rvCardsUser.visibility = View.VISIBLE

            var cards = arrayListOf<CardResponse>()
            if (paymentId == 5){
                cards = netPayCards
                optionCardSelect = 5
            }else{
                cards = openPayCards
                optionCardSelect = 9
            }
            cardsAdapter.CheckoutCardsUserAdapter(cards, this)
            rvCardsUser.setHasFixedSize(true)
            rvCardsUser.layoutManager = GridLayoutManager(this, 2)
            rvCardsUser.adapter = cardsAdapter
        }

        cardsDialog!!.show()
    }

    /**
     * Sends folio and amount for server validation while the progress bar is shown; a null
     * response or an exception shows the generic unexpected error message.
     */
    private suspend fun validateCredivale(folio: String, amount: String){
        try {
            progressBar.visibility = View.VISIBLE
            progressBar.bringToFront()

            val call =
                RetrofitClient.buildService(AdminServices::class.java)
                    .validateCredivale(
                        ValidateCredivaleRequest(
                            ValidateCredivale(
                                folio, amount!!
                            )
                        )
                    )
            val response = call.await()

            if(response != null){
                // statusVale keeps the latest result, and the server message is shown whether the
                // vale is valid or not.
                statusVale = response.validate
                Snackbar.make(
                    findViewById(android.R.id.content),
                    response.message,
                    Snackbar.LENGTH_SHORT
                ).show()
            }else{
                Snackbar.make(
                    findViewById(android.R.id.content),
                    getString(R.string.unexpected_error),
                    Snackbar.LENGTH_SHORT
                ).show()
            }

            progressBar.visibility = View.GONE

        } catch (e: Exception) {
            progressBar.visibility = View.GONE
            e.printStackTrace()
            Snackbar.make(
                findViewById(android.R.id.content),
                this.resources.getString(R.string.unexpected_error),
                Snackbar.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Cancelling before super stops pending awaits from resuming and touching views of a destroyed
     * activity.
     */
    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Gates the move from payment to confirmation: no method gives paymentMethodEmpty, id 2 needs
     * its fields and a positive statusVale, ids 5 and 9 need a selected card, and every other id
     * passes; e.g. id 9 without a card shows the card message and stays on step 2.
     */
    fun validatePaymentMethod(){
        var message = ""

        if (selectedPaymentMethod != null){
            when(selectedPaymentMethod!!.id){
                1 -> {

                }
                // Method id 2 needs folio, amount and INE all filled in and the vale validated by
                // the server; any missing one gives the same message.
                2 -> {
                    if(selectedPaymentMethod!!.folioVale.isNotEmpty()){
                        if(selectedPaymentMethod!!.ammountVale.isNotEmpty()){
                            if(selectedPaymentMethod!!.INE.isNotEmpty()){
                                if(!statusVale){
                                    message = getString(R.string.valePaymentMethodEmpty)
                                }
                            }else{
                                message = getString(R.string.valePaymentMethodEmpty)
                            }
                        }else{
                            message = getString(R.string.valePaymentMethodEmpty)
                        }
                    }else{
                        message = getString(R.string.valePaymentMethodEmpty)
                    }
                }
                3 -> {

                }
                4 -> {

                }
                5 -> {
                    if(selectedCard == null){
                        message = "Aún no ha selecciona una tarjeta para realizar su pago."
                    }
                }
                9 -> {
                    if(selectedCard == null){
                        message = "Aún no ha selecciona una tarjeta para realizar su pago."
                    }
                }
                10 -> {

                }
            }
        }else{
            message = getString(R.string.paymentMethodEmpty)
        }

        if(message.isNotEmpty()){
            showDialogError(message)
        }else{
            goToConfirm()
        }

    }

    /**
     * The option argument is not used; the card group comes from optionCardSelect, set when the
     * picker was opened.
     */
    override fun onCardsClick(item: CardResponse, option: Int) {
        cardsDialog?.dismiss()
        selectedCard = item
        paymentsAdapter.selectCard(item, optionCardSelect)
        showCardSelected()
    }

    /**
     * Requires selectedCard to be non-null, which each caller checks or sets first; the stored
     * number is shown after three masked groups.
     */
    fun showCardSelected(){
        containerSelectedCard.visibility = View.VISIBLE
        tvCardAlias.text = selectedCard!!.alias
        tvCardNumber.text = "**** **** **** "+selectedCard!!.number
    }



}
