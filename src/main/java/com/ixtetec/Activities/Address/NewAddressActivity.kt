/*
 * Collects a delivery address, either new or edited depending on the "action" extra. Typing five
 * digits into the zip field queries AdminServices.getLocations for that zip's colonies, fills in
 * the state and municipality, and loads the colony spinner. On save the form is validated and a
 * NewAddressRequest or EditAddressRequest is built and kept in a field, then ConfirmAddressMap is
 * opened for a result. When it returns RESULT_OK, onActivityResult writes the picked coordinates
 * into that pending request and saveAddressCoordinates sends it. The spinner, locationsList and
 * location stay in step: spinner position p maps to locationsList[p - 1], and position 0 is a
 * placeholder.
 */
package com.ixtetec.Activities.Address

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.Toolbar
import com.ixtetec.Activities.ConfirmShopping.ConfirmAddressMap
import com.caldatra.Clases.Locations
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Network.AddressResponse
import com.caldatra.Network.AdminServices
import com.caldatra.Network.DataEditAddress
import com.caldatra.Network.DataNewAddress
import com.caldatra.Network.EditAddressLocation
import com.caldatra.Network.EditAddressRequest
import com.caldatra.Network.EditAddressValues
import com.caldatra.Network.NewAddressRequest
import com.caldatra.Network.RetrofitClient
import com.caldatra.R
import com.caldatra.Utils.Session
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException

class NewAddressActivity : AppCompatActivity() {
    /**
     * Parsed from the "address" JSON extra and null when that extra is absent. In edit mode it
     * supplies the prefilled text, the id, the current lat/lng and the locationCode used to
     * reselect the saved colony.
     */
    private var address: AddressResponse? = null
    private val session: Session = Session()
    /**
     * The colony picked in the spinner. It is reset to null on every lookup, and saveAddress
     * refuses to continue while it is null.
     */
    private var location: Locations? = null
    /**
     * Holds the colonies of the last successful lookup in server order. Index i is shown at
     * spinner position i + 1.
     */
    private var locationsList: ArrayList<Locations> = ArrayList()
    private var mFirebaseAnalytics : AppFirebaseAnalytics = AppFirebaseAnalytics()
    /**
     * Request code that ties the ConfirmAddressMap result back to onActivityResult.
     */
    private val SAVE_COORDINATES = 1001
    /**
     * Pending create request, built in saveAddress and kept across the map round trip so
     * onActivityResult can add coordinates before it is sent.
     */
    var paramsAddress = NewAddressRequest("","","","","","","","","","","", "", "",  "")
    /**
     * Pending edit request, used the same way as paramsAddress when action is not "newAddress".
     */
    var paramsAddressEdit = EditAddressRequest(null,null)
    private var action = ""
    /**
     * True in edit mode until the first colony lookup has reselected the saved colony. After that,
     * later zip changes leave the selection on the placeholder.
     */
    private var searchAddress: Boolean = false
    private val zipCdeWatcher = object : TextWatcher {
        override fun onTextChanged(s: CharSequence?,
                                   start: Int,
                                   before: Int,
                                   count: Int) {
            // s.length == 5 catches typing the fifth digit. count == 5 catches five characters
            // inserted at once, such as pasting "12345" or a setText call. Any other length clears
            // the derived fields.
            if (s?.length == 5 || count == 5 ) {
                // Launched on the main dispatcher because setLocations suspends on the network
                // call and then updates views.
                GlobalScope.launch(Dispatchers.Main) {
                    setLocations()
                }
            } else {
                // The state, city and colony list belong to a specific zip, so they are cleared
                // and the spinner gets only the placeholder entry.
                findViewById<EditText>(R.id.tvCityName)?.setText("")
                findViewById<EditText>(R.id.tvStateName)?.setText("")
                val locations = ArrayList<String>()
                locations.add("Seleccione una colonia")
                val dataAdapter: ArrayAdapter<String> = ArrayAdapter<String>(applicationContext, android.R.layout.simple_spinner_item, locations)
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                findViewById<AppCompatSpinner>(R.id.spinnerLocations)?.setAdapter(dataAdapter)
            }
        }
        override fun beforeTextChanged(s: CharSequence?,
                                       start: Int,
                                       count: Int,
                                       after: Int) {}
        override fun afterTextChanged(s: Editable?) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_address)
        session?.init(this@NewAddressActivity)
        // A missing extra yields the text "null" here rather than a null value.
        action = intent?.extras?.getString("action").toString()
        val gson = Gson()
        // Gson returns null for a null JSON string, so address is null whenever no "address" extra
        // was passed.
        address = gson.fromJson(intent?.extras?.getString("address"), object : TypeToken<AddressResponse>() {}.type)
        setToolbar()
        findViewById<Button>(R.id.btnSaveAddress).setOnClickListener {
            GlobalScope.launch(Dispatchers.Main) {
                saveAddress()
            }
        }
        // The watcher is attached before the setText calls below, so clearing the field and
        // prefilling it in edit mode both run through it.
        findViewById<EditText>(R.id.tvZipCode).addTextChangedListener(zipCdeWatcher)
        findViewById<AppCompatSpinner>(R.id.spinnerLocations)
            .onItemSelectedListener = SpinnerOnItemSelectedListener()
        // Clearing the field triggers the watcher's else branch, which installs the placeholder
        // adapter before any lookup has happened.
        findViewById<EditText>(R.id.tvZipCode).setText("")
        // Stays disabled until a lookup returns at least one colony.
        findViewById<AppCompatSpinner>(R.id.spinnerLocations).isEnabled = false
        if (action == "editAddress") {
            mFirebaseAnalytics?.init(this@NewAddressActivity, session!!.getAnalyticsId(), "Account_editAddress")
            findViewById<EditText>(R.id.tvStreetName)?.setText(address?.street)
            findViewById<EditText>(R.id.tvExteriorNumber)?.setText(address?.exteriorNumber)
            findViewById<EditText>(R.id.tvInteriorNumber)?.setText(address?.interiorNumber)
            // Setting a five-digit zip fires the watcher and starts a lookup. That lookup only
            // reaches setAddress after the network response, by which time searchAddress below is
            // already true.
            findViewById<EditText>(R.id.tvZipCode)?.setText(address?.zip)
            findViewById<EditText>(R.id.tvBetweenStreets)?.setText(address?.betweenStreets)
            findViewById<EditText>(R.id.tvReferenceDescription)?.setText(address?.reference)
            findViewById<EditText>(R.id.tvPersonName)?.setText(address?.name)
            findViewById<EditText>(R.id.tvPhone)?.setText(address?.phone)
            searchAddress = true
        } else {
            mFirebaseAnalytics?.init(this@NewAddressActivity, session!!.getAnalyticsId(), "Account_addAddress")
        }
    }

    private fun setToolbar() {
        val toolbar: Toolbar = findViewById(R.id.main_toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back);
        // Uses the same "editAddress" test as onCreate to choose the title.
        if (action == "editAddress") {
            supportActionBar?.title = "Editar domicilio"
        } else {
            supportActionBar?.title = "Nuevo domicilio"
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)

    }

    /**
     * Rebuilds the colony spinner for the zip currently in the field. Each returned location is
     * added to locationsList and its name to the adapter list, and the state and city fields are
     * overwritten on each pass, so the last element's values remain. An empty result or any
     * exception disables the spinner.
     */
    suspend fun setLocations() {
        // A colony chosen for the previous zip code no longer applies.
        location = null
        try {
            val locations = ArrayList<String>()
            locations.add("Seleccione una colonia")
            val zipcode = findViewById<EditText>(R.id.tvZipCode).text.toString()
            // toInt drops leading zeros and rejects non-digits. For example, "06000" is sent as
            // "zip": "6000", and "12a45" throws NumberFormatException into the catch.
            val filter = "{\"where\": {\"zip\": \"${zipcode.trim().toInt()}\"}, " +
                    "\"include\": [ \"state\", \"municipality\",\"type\"]}"
            val call = RetrofitClient
                .buildService(AdminServices::class.java, this@NewAddressActivity)
                .getLocations(filter)
            // Suspends the coroutine until the server replies, and the main thread stays free
            // meanwhile.
            val request = call.await()
            // Spinner positions must match only the colonies of the current zip code
            locationsList.clear()
            if (request.isNotEmpty()) {
                findViewById<AppCompatSpinner>(R.id.spinnerLocations).isEnabled = true
                request.map {
                    // Every field is unwrapped with !!. One null value throws into the catch,
                    // which empties the list and disables the spinner.
                    locationsList.add(Locations(it.id!!, it.code!!, it.zip!!, it.locationTypeCode!!, it.stateCode!!, it.municipalityStateCode!!, it.municipalityCode!!, it.locationMunicipalityStateCode!!, it.cityCode!!,
                        it.name!!, it.zone!!, it.type, it.state, it.municipality))
                    val stateName = it.state!!.name!!
                    val municipalityName = it.municipality!!.name!!
                    locations.add(it.name.toString())
                    findViewById<EditText>(R.id.tvStateName)?.setText(stateName)
                    findViewById<EditText>(R.id.tvCityName)?.setText(municipalityName)
                }
                val dataAdapter: ArrayAdapter<String> = ArrayAdapter<String>(
                    applicationContext,
                    android.R.layout.simple_spinner_item,
                    locations
                )
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                findViewById<AppCompatSpinner>(R.id.spinnerLocations)?.setAdapter(dataAdapter)
                // Position 0 is the placeholder, which the listener ignores, so location stays
                // null until the user or setAddress picks a colony.
                findViewById<AppCompatSpinner>(R.id.spinnerLocations)?.setSelection(0)
                // Only the lookup triggered by the edit-mode prefill restores the saved colony.
                if (searchAddress) {
                    setAddress()
                }
            } else {
                // No colonies for this zip, so the form is reset and a snackbar reports the zip as
                // invalid.
                findViewById<AppCompatSpinner>(R.id.spinnerLocations).isEnabled = false
                findViewById<EditText>(R.id.tvStateName)?.setText("")
                findViewById<EditText>(R.id.tvCityName).setText("")
                val locationsData = ArrayList<String>()
                locationsData.add("Seleccione una colonia")
                val dataAdapter: ArrayAdapter<String> = ArrayAdapter<String>(
                    applicationContext,
                    android.R.layout.simple_spinner_item,
                    locationsData
                )

                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                findViewById<AppCompatSpinner>(R.id.spinnerLocations)!!.setAdapter(dataAdapter)
                val mSnackbar = Snackbar.make(
                    findViewById(android.R.id.content),
                    getString(R.string.zipCodeInvalite),
                    Snackbar.LENGTH_SHORT
                )

                mSnackbar.show()
            }
        } catch (e: Exception) {
            e?.printStackTrace()
            // Clearing the list keeps a stale spinner position from mapping to a colony of another
            // zip.
            locationsList.clear()
            findViewById<AppCompatSpinner>(R.id.spinnerLocations)?.isEnabled = false
        }
    }

    /**
     * Finds the saved colony's spinner position by matching address.locationCode against each
     * code. A match at list index 2 gives position 3. If several entries match, the last one wins.
     * No match leaves position 0, the placeholder.
     */
    private fun setAddress(){
        var index = 0
        var position = 0
        locationsList?.map {
            if (address?.locationCode == it.code) {
                position = index + 1
            }
            index++
        }
        findViewById<AppCompatSpinner>(R.id.spinnerLocations).setSelection(position)
        searchAddress = false
    }

    /**
     * Validates the form and, if every check passes, builds the pending request and opens the map.
     * Each check marks the form invalid, but only the first failing check's message is kept, so
     * one snackbar names one problem.
     */
    suspend fun saveAddress() {
        try {
            var messageResponse = ""
            val zipCode = findViewById<EditText>(R.id.tvZipCode).text.toString().trim()
            val streetName = findViewById<EditText>(R.id.tvStreetName).text.toString().trim()
            val exteriorNumber = findViewById<EditText>(R.id.tvExteriorNumber).text.toString().trim()
            val interiorNumber = findViewById<EditText>(R.id.tvInteriorNumber).text.toString().trim()
            val betweenStreets = findViewById<EditText>(R.id.tvBetweenStreets).text.toString().trim()
            val phone = findViewById<EditText>(R.id.tvPhone).text.toString().trim()
            val name = findViewById<EditText>(R.id.tvPersonName).text.toString().trim()
            val lastName = findViewById<EditText>(R.id.tvPersonLastName).text.toString().trim()
            val reference = findViewById<EditText>(R.id.tvReferenceDescription).text.toString().trim()
            val alias = findViewById<EditText>(R.id.tvAliasAddress).text.toString().trim()
            var validfields = true
            if (name == "") {
                messageResponse = getString(R.string.personNameInvalite)
                validfields = false
            }

            if (lastName == "") {
                if (validfields) {
                    messageResponse = "Es necesario capturar apellidos de persona quien recibe"
                }
                validfields = false
            }

            if (zipCode == "") {
                if (validfields) {
                    messageResponse = getString(R.string.zipCodeInvalite)
                }
                validfields = false
            }

            if (location == null) {
                if (validfields) {
                    messageResponse = getString(R.string.locationInvalite)
                }
                validfields = false
            }

            if (streetName == "") {
                if (messageResponse == "") {
                    messageResponse = getString(R.string.streetInvalite)
                }
                validfields = false
            }

            if (exteriorNumber == "") {
                if (validfields) {
                    messageResponse = getString(R.string.exteriorNumberInvalite)
                }
                validfields = false
            }

            if (phone == "") {
                if (validfields) {
                    messageResponse = getString(R.string.phoneInvalite)
                }
                validfields = false
            }

            // An empty phone also fails here. Any value shorter than 10 characters, such as
            // "55123", is rejected.
            if (phone.length < 10) {
                if (validfields) {
                    messageResponse = getString(R.string.phoneInvalite)
                }
                validfields = false
            }

            if (alias == "") {
                if (validfields) {
                    messageResponse = "Favor de capturar un alias para el domicilio."
                }
                validfields = false
            }

            // location is non-null at this point, because a null location fails validation above.
            if (validfields) {
                val locationCode = location!!.code
                val stateCode = location!!.stateCode
                val locationName = location!!.name
                val municipalityCode = location!!.municipalityCode
                val stateName = location!!.state?.name ?: ""
                val municipalityName = location!!.municipality?.name ?: ""
                // Any action other than "newAddress" takes the edit branch.
                if (action == "newAddress") {

                    paramsAddress = NewAddressRequest(
                            zipCode,
                            stateCode,
                            municipalityCode,
                            locationCode,
                            streetName,
                            exteriorNumber,
                            interiorNumber,
                            betweenStreets,
                            alias,
                            name,
                            lastName,
                            phone,
                            reference,
                            "",
                            "",
                    )

                    // The map screen receives the address as text extras and is started for a
                    // result under SAVE_COORDINATES. Nothing is sent to the server until it
                    // returns.
                    val intent = Intent(this@NewAddressActivity, ConfirmAddressMap::class.java)
                    intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent?.putExtra("mapType", "CONFIRM_ADDRESS")
                    intent?.putExtra("street", streetName)
                    intent?.putExtra("exteriorNumber", exteriorNumber)
                    intent?.putExtra("location", locationName)
                    intent?.putExtra("zip", zipCode)
                    intent?.putExtra("municipality", municipalityName)
                    intent?.putExtra("state", stateName)
                    startActivityForResult(intent, SAVE_COORDINATES)

                } else {
                    val stateCode = location!!.stateCode
                    val municipalityStateCode = location!!.municipalityStateCode
                    val locationMunicipalityStateCode = location!!.locationMunicipalityStateCode
                    // Requires the address passed in for editing. If it is null, the
                    // NullPointerException lands in the generic catch and shows transactionError.
                    val favoriteId = address!!.id
                    val paramsAddress = EditAddressValues(
                        alias,
                        reference,
                        zipCode,
                        streetName,
                        exteriorNumber,
                        interiorNumber,
                        betweenStreets,
                        name,
                        lastName,
                        phone,
                        favoriteId,
                        address!!.lat,
                        address!!.lng,
                    )
                    // This local shadows the location field within this branch only.
                    val location = EditAddressLocation(stateCode, municipalityStateCode, locationMunicipalityStateCode)
                    paramsAddressEdit = EditAddressRequest(paramsAddress, location)

                        val intent = Intent(this@NewAddressActivity, ConfirmAddressMap::class.java)
                        intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent?.putExtra("mapType", "CONFIRM_ADDRESS")
                        intent?.putExtra("street", streetName)
                        intent?.putExtra("exteriorNumber", exteriorNumber)
                        intent?.putExtra("location", locationName)
                        intent?.putExtra("zip", zipCode)
                        intent?.putExtra("municipality", municipalityName)
                        intent?.putExtra("state", stateName)
                        startActivityForResult(intent, SAVE_COORDINATES)


                }
            } else {
                val mSnackbar = Snackbar.make(
                    findViewById(android.R.id.content),
                    messageResponse,
                    Snackbar.LENGTH_SHORT
                )
                mSnackbar.show()
            }
        } catch (e: HttpException) {
            // Expects an error body of the form {"error": {"message": ...}}. Any other shape shows
            // the generic error.
            val message = try {
                val jObjError = JSONObject(JSONObject(e.response()?.errorBody()!!.string()).get("error").toString())
                jObjError.getString("message")
            } catch (ex: Exception) {
                getString(R.string.transactionError)
            }
            val mSnackbar = Snackbar.make(
                findViewById(android.R.id.content),
                message,
                Snackbar.LENGTH_SHORT
            )
            mSnackbar.show()
        }catch (e: Exception) {
            e.printStackTrace()
            val mSnackbar = Snackbar.make(
                findViewById(android.R.id.content),
                getString(R.string.transactionError),
                Snackbar.LENGTH_SHORT
            )
            mSnackbar.show()
        }
    }

    /**
     * Only a RESULT_OK from the map continues the save. Any other result leaves the user on the
     * form with the pending request unsent.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SAVE_COORDINATES) {
            if (resultCode == RESULT_OK) {
                // Bundle.getDouble returns 0.0 when the key is missing. A null data or extras
                // leaves lat null, which becomes the text "null" in the create request.
                val lat = data?.getExtras()?.getDouble("lat")
                val lng = data?.getExtras()?.getDouble("lng")
                try {
                    if (action == "newAddress") {
                        paramsAddress.lat = lat.toString();
                        paramsAddress.lng = lng.toString();
                    } else {
                        // values was set by saveAddress's edit branch. A failure here is only
                        // logged, and the send below still runs.
                        paramsAddressEdit.values!!.lat = lat
                        paramsAddressEdit.values!!.lng = lng
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                GlobalScope.launch(Dispatchers.Main) {
                    saveAddressCoordinates()
                }
            }
        }
    }

    /**
     * Sends whichever request onActivityResult completed. On success the caller receives RESULT_OK
     * and the activity finishes. A false created or updated flag, or any exception, only logs and
     * leaves the form open.
     */
    suspend fun saveAddressCoordinates() {
        try {
            if (action =="newAddress") {
                val call = RetrofitClient
                    .buildService(AdminServices::class.java, this@NewAddressActivity)
                    .createAddressUser(DataNewAddress(paramsAddress))

                val request = call.await()
                if (request.created) {
                    // These extras return the server's copy of the new address to the calling
                    // screen.
                    val intent = Intent()
                    intent.putExtra("idAddress", request.createdAddress!!.addressId)
                    intent.putExtra("addressName", request.createdAddress!!.name)
                    intent.putExtra("street", request.createdAddress!!.street)
                    intent.putExtra("exteriorNumber", request.createdAddress!!.exteriorNumber)
                    intent.putExtra("interiorNumber", request.createdAddress!!.interiorNumber)
                    intent.putExtra("locationId", request.createdAddress!!.locationCode)
                    intent.putExtra("locationName", request.createdAddress!!.location)
                    intent.putExtra("zipCode", request.createdAddress!!.zip)
                    intent.putExtra("city", request.createdAddress!!.municipality)
                    intent.putExtra("State", request.createdAddress!!.state)
                    intent.putExtra("lat", request.createdAddress!!.lat)
                    intent.putExtra("lng", request.createdAddress!!.lng)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                    // finish() only schedules the activity to close, so this line still runs and
                    // stores the new address's zip in the session.
                    session?.setZipCodeFavorite(request.createdAddress!!.zip)
                }
            } else {
                val call = RetrofitClient
                    .buildService(AdminServices::class.java, this@NewAddressActivity)
                    .editAddressUser(DataEditAddress(paramsAddressEdit))
                val request = call.await()
                if (request.updated) {
                    val mSnackbar = Snackbar.make(
                        findViewById(android.R.id.content),
                        "Se ha guardado la dirección correctamente",
                        Snackbar.LENGTH_SHORT
                    )
                    mSnackbar.show()
                    // The edit path returns RESULT_OK without extras, unlike the create path.
                    setResult(Activity.RESULT_OK)
                    finish()

                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Translates a spinner position into the matching locationsList entry. Position 0, the
     * placeholder, leaves location unchanged. The size check stops the lookup from running while
     * the list is empty, for example after a failed lookup.
     */
    inner class SpinnerOnItemSelectedListener : Activity(), AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            if (locationsList.size >= 1) {
                if (position > 0) {
                    location = locationsList[position - 1]
                }
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }
    }
}
