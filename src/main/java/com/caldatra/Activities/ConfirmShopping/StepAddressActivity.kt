/*
 * Runs the delivery-address step of checkout. On start, getInfo fetches the user's saved
 * addresses, picks the favorite (or marks the first one as favorite) and renders it with
 * showAddress. Changing, adding, editing or deleting an address opens another screen or makes a
 * network call, and a refetch through getInfo follows. Continue sends the selected address as a
 * JSON string to StepPaymentMethodActivity, together with the payment-method extras this screen
 * received. When that step returns OK, its "responseOrder" goes back to this screen's caller and
 * the screen finishes. Every handler reads the shared selectedAddress field.
 */
package com.caldatra.Activities.ConfirmShopping

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.caldatra.Activities.AccountOptions.Address.AddAddressActivity
import com.caldatra.Activities.AccountOptions.Address.AddressActivity
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Network.AddressDeleteRequest
import com.caldatra.Network.AddressResponse
import com.caldatra.Network.AdminServices
import com.caldatra.Network.DataAddressDeleteRequest
import com.caldatra.Network.FavoriteAddress
import com.caldatra.Network.FavoriteAddressRequest
import com.caldatra.Network.RetrofitClient
import com.caldatra.R
import com.caldatra.Utils.Session
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_step_address.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.json.JSONObject

class StepAddressActivity : AppCompatActivity() {

    /**
     * These request codes route onActivityResult. NEW_ADDRESS is used for editing. REQUEST_ADDRESS
     * is used for changing, adding, and the automatic add when the user has no addresses.
     * REQUEST_SHOPPING is the payment step.
     */
    private val NEW_ADDRESS = 100
    private val REQUEST_ADDRESS = 200
    private val REQUEST_SHOPPING = 301
    private val session = Session()
    /**
     * Stays null until getInfo finds an address and is reset to null after a successful delete.
     * While it is null, nextStep shows a Snackbar instead of continuing.
     */
    var selectedAddress: AddressResponse? = null
    private var mFirebaseAnalytics = AppFirebaseAnalytics()
    /**
     * Both values are read from the incoming extras and forwarded unchanged to the payment step.
     */
    private var paymentMethodSelected: Boolean = false
    private var paymentMethodId: Int = 0
    /**
     * Holds only the initial load launched in onCreate, which is cancelled in onDestroy. Reloads
     * launched later are not stored here.
     */
    private var infoJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_step_address)
        setToolbar()

        session.init(this)

        mFirebaseAnalytics.init(this, session.getAnalyticsId(), "Checkout_selectAddress")
        mFirebaseAnalytics.eventBeginCheckout(this,session)

        // The `!!` throws if the activity was started without any extras. Missing keys fall back
        // to false and 0.
        paymentMethodSelected = intent.extras!!.getBoolean("paymentMethodSelected")
        paymentMethodId = intent.extras!!.getInt("paymentMethodId")

        // Runs on the main dispatcher because getInfo updates views. The network awaits suspend
        // rather than block the UI thread.
        infoJob = GlobalScope.launch(Dispatchers.Main) {
            getInfo()
        }

        tvChangeAddress?.setOnClickListener {
            // All three buttons are disabled before another screen opens, so a second tap cannot
            // launch it twice. onResume enables them again when this screen returns.
            this.btnAddAddress?.isEnabled = false
            this.nextStep?.isEnabled = false
            this.tvChangeAddress?.isEnabled = false
            val i = Intent(this, AddressActivity::class.java)
            i.putExtra("return", true)
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivityForResult(i, REQUEST_ADDRESS)
        }

        nextStep?.setOnClickListener{
            if (selectedAddress != null) {
                this.btnAddAddress?.isEnabled = false
                this.nextStep?.isEnabled = false
                this.tvChangeAddress?.isEnabled = false

                // Copies the selected address field by field into JSON for the next step. The type
                // value is written under the key "locationtype".
                val paramsAddress = JSONObject()
                paramsAddress.put("id", selectedAddress!!.id)
                paramsAddress.put("userId", selectedAddress!!.userId)
                paramsAddress.put("reference", selectedAddress!!.reference)
                paramsAddress.put("instanceId", selectedAddress!!.instanceId)
                paramsAddress.put("addressId", selectedAddress!!.addressId)
                paramsAddress.put("zip", selectedAddress!!.zip)
                paramsAddress.put("betweenStreets", selectedAddress!!.betweenStreets)
                paramsAddress.put("state", selectedAddress!!.state)
                paramsAddress.put("municipality", selectedAddress!!.municipality)
                paramsAddress.put("location", selectedAddress!!.location)
                paramsAddress.put("locationCode", selectedAddress!!.locationCode)
                paramsAddress.put("locationtype", selectedAddress!!.type)
                paramsAddress.put("street", selectedAddress!!.street)
                paramsAddress.put("exteriorNumber", selectedAddress!!.exteriorNumber)
                paramsAddress.put("interiorNumber", selectedAddress!!.interiorNumber)
                paramsAddress.put("name", selectedAddress!!.name)
                paramsAddress.put("lastName", selectedAddress!!.lastName)
                paramsAddress.put("phone", selectedAddress!!.phone)
                paramsAddress.put("alias", selectedAddress!!.alias)
                paramsAddress.put("favorite", selectedAddress!!.favorite)

                // The payment-method extras pass straight through, so a choice made earlier is
                // carried forward.
                val i = Intent(this, StepPaymentMethodActivity::class.java)
                i.putExtra("paramsAddress", paramsAddress.toString())
                i.putExtra("paymentMethodSelected", paymentMethodSelected)
                i.putExtra("paymentMethodId", paymentMethodId)

                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivityForResult(i, REQUEST_SHOPPING)
            } else {
                Snackbar.make(findViewById(android.R.id.content), "Es necesario ingresar dirección de entrega.", Snackbar.LENGTH_SHORT)
                        .show()
            }
        }

        btnAddAddress?.setOnClickListener {
            btnAddAddress?.isEnabled = false
            nextStep?.isEnabled = false
            tvChangeAddress?.isEnabled = false
            val i = Intent(this, AddAddressActivity::class.java)
            i.putExtra("action", "newAddress")
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivityForResult(i, REQUEST_ADDRESS)
        }
    }

    private fun setToolbar() {
        setSupportActionBar(main_toolbar as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        supportActionBar?.title = "Dirección de entrega"
    }

    /**
     * Only RESULT_OK is handled. A canceled add, change or payment step leaves this screen as it
     * was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            (resultCode == Activity.RESULT_OK) -> {
                when (requestCode) {
                    REQUEST_ADDRESS ->{
                        Snackbar.make(
                                findViewById(android.R.id.content),
                                "Se ha guardado la dirección correctamente",
                                Snackbar.LENGTH_SHORT
                        ).show()
                        // Reloads the list, because the address that was saved or chosen may have
                        // changed which address is the favorite.
                        GlobalScope.launch(Dispatchers.Main) {
                            getInfo()
                        }
                    }
                    REQUEST_SHOPPING ->{
                        val intent = Intent()
                        // If the payment step returned no data, this extra is null and the caller
                        // receives a null "responseOrder".
                        intent.putExtra("responseOrder",data?.getStringExtra("responseOrder"))
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                    NEW_ADDRESS ->{
                        // Reloads after an edit so the edited fields are shown.
                        GlobalScope.launch(Dispatchers.Main) {
                            getInfo()
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the multi-line address text and wires the edit and delete links. It is called only
     * after getInfo has set selectedAddress. For example, exterior number 10 with interior number
     * 3 gives "#10 (3)" on the street line, and an empty name drops the name line.
     */
    private fun showAddress(){
        var address = ""
        // If building the text throws, the address stays empty but the container is still shown
        // and the analytics event still fires.
        try{
            val interiorNumber = if (!selectedAddress!!.interiorNumber.isNullOrEmpty()) {
                " (" + selectedAddress!!.interiorNumber + ")"
            } else {
                ""
            }
            val name = if (selectedAddress!!.name.isNullOrEmpty()) {
                ""
            } else {
                selectedAddress!!.name + "\n"
            }
            address = TextUtils.concat(
                    name + selectedAddress!!.street + " #" + selectedAddress!!.exteriorNumber + interiorNumber,
                    "\n",
                    selectedAddress!!.type + " " + selectedAddress!!.location,
                    "\n",
                    selectedAddress!!.municipality + ", " + selectedAddress!!.state + "\n",
                    "C.P. " + selectedAddress!!.zip
            ).toString()
        }catch (e:Exception) {}

        tvAddress.text = address
        llAddressContainer?.visibility = View.VISIBLE
        mFirebaseAnalytics.eventCheckoutSelectAddress(this,session, selectedAddress!!)
        // The listeners are reassigned on each call. Their lambdas read selectedAddress at click
        // time, not at the time they were set.
        tvEditAddress?.setOnClickListener {
            val i = Intent(this, AddAddressActivity::class.java)
            i.putExtra("action", "editAddress")
            // Passes the whole address as Gson JSON so the edit screen can prefill its fields.
            i.putExtra("address", Gson().toJson(selectedAddress))
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivityForResult(i, NEW_ADDRESS)

        }
        tvDeleteAddress?.setOnClickListener {
            if (selectedAddress != null) {
                GlobalScope.launch(Dispatchers.Main) {
                    deleteAddress(selectedAddress!!)
                }
            }
        }

    }

    /**
     * Deletes the address on the server. Success is recognised only when the response's deleted
     * flag is true. A null or false flag shows the generic error, and exceptions are only printed.
     */
    suspend fun deleteAddress(address: AddressResponse) {
        try {
            val deleteRequest = DataAddressDeleteRequest(AddressDeleteRequest(address.id))
            val sc = RetrofitClient.buildService(AdminServices::class.java, this)
            val call = sc.deleteAddress(deleteRequest)
            val addressDeleted = call.await()
            if (addressDeleted.deleted != null && addressDeleted.deleted!!) {
                // The selection is cleared so that the following getInfo chooses again instead of
                // keeping the deleted address.
                selectedAddress = null
                llAddressContainer.visibility = View.GONE
                Snackbar.make(
                        findViewById(android.R.id.content),
                        "Dirección borrada correctamente.",
                        Snackbar.LENGTH_SHORT
                ).show()
                // With no selection left, getInfo picks a remaining favorite or promotes the first
                // address. If no addresses remain, it opens the add screen.
                getInfo()
            } else {
                Snackbar.make(
                        findViewById(android.R.id.content),
                        getString(R.string.unexpected_error),
                        Snackbar.LENGTH_SHORT
                ).show()
            }
        } catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Loads the user's addresses, chooses the one to show and displays it. The progress bar is
     * shown for the whole call and hidden on both the success and the failure path.
     */
    private suspend fun getInfo(){
        try{
            progressBar.visibility = View.VISIBLE
            progressBar.bringToFront()
            val sc = RetrofitClient.buildService(AdminServices::class.java, this)
            val callAddress = sc.getAddressUser()
            val addressUser = callAddress.await()
            // With no saved addresses, the add screen opens automatically. A successful save
            // returns as REQUEST_ADDRESS and triggers another load.
            if (addressUser.isEmpty()){
                val i = Intent(this, AddAddressActivity::class.java)
                i.putExtra("action", "newAddress")
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivityForResult(i, REQUEST_ADDRESS)
            } else {
                // The loop does not stop at the first match, so when several addresses are flagged
                // favorite, the last one wins. selectedAddress is not cleared beforehand, so a
                // current selection is kept when no address is flagged favorite.
                addressUser.forEach {
                    if (it.favorite){
                        selectedAddress = it
                    }
                }
                // Without a favorite, the first address becomes the favorite
                if (selectedAddress == null && addressUser.isNotEmpty()) {
                    selectedAddress = addressUser.first()
                    // The response is awaited only for its side effect. If it fails, the exception
                    // goes to the catch, so showAddress is skipped and the error Snackbar appears.
                    val request = FavoriteAddressRequest(selectedAddress!!.id)
                    val call = sc.setFavoriteAddress(FavoriteAddress(request))
                    call.await()
                }
                showAddress()
            }
            progressBar.visibility = View.GONE
        }catch (e:Exception){
            e.printStackTrace()
            progressBar.visibility = View.GONE
            Snackbar.make(
                findViewById(android.R.id.content),
                getString(R.string.transactionError),
                Snackbar.LENGTH_SHORT
            ).show()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
    }

    /**
     * Enables the buttons again that the click handlers disabled before opening another screen.
     */
    override fun onResume() {
        super.onResume()
        this.btnAddAddress?.isEnabled = true
        this.nextStep?.isEnabled = true
        this.tvChangeAddress?.isEnabled = true
    }

    override fun onDestroy() {
        // Cancels the initial load so it does not touch views after the activity is destroyed.
        infoJob?.cancel()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The toolbar up arrow reports RESULT_CANCELED with an empty intent, so the caller
                // receives no "responseOrder".
                setResult(Activity.RESULT_CANCELED, Intent())
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
