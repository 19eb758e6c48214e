/*
 * Runs a screen for creating or editing a delivery address, in which a zip code lookup fills a
 * spinner of locations and a map shows the geocoded point. Typing five zip characters starts
 * setLocations, which fills locationsList and the spinner. Picking an entry sets location and
 * locationName, and validateMap uses them with the street and number to geocode a marker whose
 * position is kept in the shared lat and lng. saveAddress checks the form and builds paramsAddress
 * or paramsAddressEdit according to action. When lat and lng are both nonzero it calls
 * saveAddressCoordinates at once; otherwise ConfirmAddressMap supplies coordinates through
 * onActivityResult first. In edit mode the JSON address from the intent prefills the form, and
 * searchAddress makes the first lookup preselect its stored location.
 */
package com.caldatra.Activities.AccountOptions.Address

import android.app.Activity
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import com.ixtetec.Activities.ConfirmShopping.ConfirmAddressMap
import com.caldatra.R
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
import com.caldatra.Utils.Session
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException

class AddAddressActivity : AppCompatActivity(), OnMapReadyCallback {
    private lateinit var mapFragment: SupportMapFragment
    /**
     * Parsed from the "address" extra in onCreate. It is read only for the edit prefill, for
     * matching the stored locationCode in setAddress and for the id in the edit request.
     */
    private var address: AddressResponse? = null
    /**
     * Only onCreate sets this, in edit mode, and setAddress clears it, so only the first lookup
     * with results preselects the stored location.
     */
    private var searchAddress = false
    private val session = Session()
    /**
     * Parallel to the spinner entries without the placeholder: item i here is shown at spinner
     * position i + 1. Each lookup that returns results clears and refills it.
     */
    private val locationsList = ArrayList<Locations>()
    private val mFirebaseAnalytics = AppFirebaseAnalytics()
    /**
     * Rebuilt by saveAddress for a new address. onActivityResult later overwrites its lat and lng
     * strings with the point confirmed on the map.
     */
    var paramsAddress = NewAddressRequest("", "", "", "", "", "", "", "", "", "", "", "", "", "", "")
    /**
     * Edit request built by saveAddress. Its values must exist before onActivityResult writes the
     * confirmed coordinates into them.
     */
    var paramsAddressEdit = EditAddressRequest(null, null)
    /**
     * Null until a spinner entry other than the placeholder is picked. setLocations resets it on
     * every lookup, so after a new lookup saveAddress refuses to save until an entry is chosen
     * again.
     */
    private var location: Locations? = null
    private lateinit var mMap: GoogleMap
    /**
     * Both 0.0 means that no coordinates are known, as tested in onMapReady and saveAddress. The
     * values are written by the edit prefill, by geocoding in validateMap and by taps on the map.
     */
    private var lat = 0.0
    private var lng = 0.0
    /**
     * Request code for ConfirmAddressMap, matched in onActivityResult.
     */
    private val SAVE_COORDINATES: Int = 1001
    /**
     * Name of the chosen location. It is part of the geocoding query, and validateMap requires it
     * to be non-empty.
     */
    private var locationName = ""
    /**
     * Compared with "editAddress" and "newAddress". A missing extra becomes the text "null"
     * through toString, and saveAddress and saveAddressCoordinates send any value other than
     * "newAddress" down the edit path.
     */
    private var action = ""
    private val zipCdeWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // A complete five-digit zip code triggers the location lookup
            if (s?.length == 5 || count == 5) {
                GlobalScope.launch(Dispatchers.Main) { setLocations() }
            } else {
                // For any other length, city and state are cleared and the map is re-checked; with
                // those two fields empty, validateMap hides the map. location and locationName are
                // not cleared here; only setLocations clears them.
                findViewById<AppCompatEditText>(R.id.tvCityName)?.setText("")
                findViewById<AppCompatEditText>(R.id.tvStateName)?.setText("")
                validateMap(true)

                // The spinner goes back to the placeholder alone, so locations from the previous
                // zip can no longer be picked.
                val optionsList = ArrayList<String>()
                optionsList.add("Seleccione una colonia")
                val adapter = ArrayAdapter(applicationContext, android.R.layout.simple_spinner_item, optionsList)
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                findViewById<Spinner>(R.id.spnLocations)?.adapter = adapter
            }
        }

        override fun afterTextChanged(s: Editable?) {
        }
    }

    /**
     * Runs in this order: action and address are read before setToolbar and the prefill, and
     * configControls attaches the watchers before the prefill, so setting the zip text in edit
     * mode fires the lookup.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_address)
        session.init(this)

        action = intent.extras?.getString("action").toString()
        val gson = Gson()
        // Gson returns null when the extra is absent, so in new mode address stays null.
        address = gson.fromJson(intent.extras?.getString("address"), object : TypeToken<AddressResponse?>() {}.type)

        // The map arrives later through onMapReady, and mMap cannot be used before then.
        mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        setToolbar()

        // Each click starts a separate coroutine on the main thread that runs saveAddress.
        findViewById<Button>(R.id.btnSaveAddress).setOnClickListener { view -> GlobalScope.launch(Dispatchers.Main) { saveAddress() } }

        configControls()

        // Stays disabled until a lookup returns at least one location.
        findViewById<Spinner>(R.id.spnLocations)?.isEnabled = false
        if (action == "editAddress") {
            mFirebaseAnalytics.init(this, session.getAnalyticsId(), "Account_editAddress")
            findViewById<AppCompatEditText>(R.id.tvStreetName)?.setText(address?.street)
            findViewById<AppCompatEditText>(R.id.tvExteriorNumber)?.setText(address?.exteriorNumber)
            findViewById<AppCompatEditText>(R.id.tvInteriorNumber)?.setText(address?.interiorNumber)
            findViewById<AppCompatEditText>(R.id.tvZipCode)?.setText(address?.zip)
            findViewById<AppCompatEditText>(R.id.tvBetweenStreets)?.setText(address?.betweenStreets)
            findViewById<AppCompatEditText>(R.id.tvReferenceDescription)?.setText(address?.reference)
            findViewById<AppCompatEditText>(R.id.tvPersonName)?.setText(address?.name)
            findViewById<AppCompatEditText>(R.id.tvPersonLastName)?.setText(address?.lastName)
            findViewById<AppCompatEditText>(R.id.tvPhone)?.setText(address?.phone)

            // Missing coordinates fall back to 0.0, and onMapReady then tries geocoding from the
            // form instead.
            try {
                lat = address?.lat ?: 0.0
                lng = address?.lng ?: 0.0
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            // Set after the zip setText, yet it still takes effect: Dispatchers.Main posts the
            // launched lookup, so it runs after onCreate returns and already sees this flag.
            searchAddress = true
        } else {
            mFirebaseAnalytics.init(this, session.getAnalyticsId(), "Account_addAddress")
        }
    }

    /**
     * While street, number, location, zip, city and state are all filled, each keystroke in street
     * or exterior number geocodes again and moves the marker. That overwrites lat and lng,
     * including a point chosen by tapping.
     */
    private fun configControls() {
        findViewById<AppCompatEditText>(R.id.tvStreetName).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                validateMap(true)
            }

            override fun afterTextChanged(p0: Editable?) {
            }
        })

        findViewById<AppCompatEditText>(R.id.tvExteriorNumber).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                validateMap(true)
            }

            override fun afterTextChanged(p0: Editable?) {
            }
        })

        findViewById<AppCompatEditText>(R.id.tvZipCode)?.addTextChangedListener(zipCdeWatcher)
        findViewById<Spinner>(R.id.spnLocations)?.onItemSelectedListener = SpinnerOnItemSelectedListener()
        // Clearing the zip fires the reset branch of zipCdeWatcher, so the screen starts with only
        // the placeholder in the spinner and the map hidden.
        findViewById<AppCompatEditText>(R.id.tvZipCode)?.setText("")
    }

    /**
     * Reads action, so onCreate must set action before calling this.
     */
    private fun setToolbar() {
        setSupportActionBar(findViewById(R.id.main_toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        if (action == "editAddress") {
            supportActionBar?.title = "Editar dirección"
        } else {
            supportActionBar?.title = "Agregar dirección"
            findViewById<Button>(R.id.btnSaveAddress).text = "Confirmar"
        }
    }

    /**
     * No result is set, so the caller receives the default cancelled result.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * The toolbar back arrow also closes without a result.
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

    /**
     * Queries locations by zip code, rebuilds locationsList and the spinner, and fills state and
     * city. For zip "64000" the where clause becomes {"zip": "64000"}, and the state, municipality
     * and type relations are included.
     */
    suspend fun setLocations() {
        try {
            location = null
            locationName = ""
            val optionsList = ArrayList<String>()
            optionsList.add("Seleccione una colonia")

            val postalCode: String = findViewById<AppCompatEditText>(R.id.tvZipCode).text.toString()
            // toInt drops leading zeros, so "01234" is queried as 1234. Non-numeric text throws
            // NumberFormatException, which the catch below reports.
            val query = "{\"where\": {\"zip\": \"" + postalCode.trim().toInt() + "\"}, \"include\": [ \"state\", \"municipality\",\"type\"]}"

            // Any network or parsing failure from the call lands in the final catch and shows the
            // transaction error message.
            val adminServices = RetrofitClient.buildService(AdminServices::class.java, this)
            val locations = adminServices.getLocations(query).await()


            if (locations.isNotEmpty()) {
                findViewById<Spinner>(R.id.spnLocations)?.isEnabled = true
                locationsList.clear()
                for (location in locations) {
                    // A null in any of these required fields throws. The catch at the end reports
                    // it, and the spinner keeps its previous adapter.
                    locationsList.add(Locations(
                            location.id!!,
                            location.code!!,
                            location.zip!!,
                            location.locationTypeCode!!,
                            location.stateCode!!,
                            location.municipalityStateCode!!,
                            location.municipalityCode!!,
                            location.locationMunicipalityStateCode!!,
                            location.cityCode!!,
                            location.name!!,
                            location.zone!!,
                            location.type,
                            location.state,
                            location.municipality))

                    // These fields are set again on each pass, so state and city show the values
                    // of the last location in the response.
                    val state = location.state!!.name!!
                    val municipality = location.municipality!!.name!!

                    // Added in the same order as locationsList, which keeps the offset of one that
                    // the item listener relies on.
                    optionsList.add(location.name.toString())

                    findViewById<AppCompatEditText>(R.id.tvStateName)?.setText(state)
                    findViewById<AppCompatEditText>(R.id.tvCityName)?.setText(municipality)
                }

                val adapter = ArrayAdapter(applicationContext, android.R.layout.simple_spinner_item, optionsList)
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                findViewById<Spinner>(R.id.spnLocations)?.adapter = adapter
                // Position 0 is ignored by the item listener, so location stays unset until an
                // entry is picked.
                findViewById<Spinner>(R.id.spnLocations)?.setSelection(0)

                // In edit mode, setAddress then selects the stored location once.
                if (searchAddress) setAddress()
            } else {
                // An empty result disables the spinner, clears state and city, and reports the zip
                // code as invalid.
                findViewById<Spinner>(R.id.spnLocations)?.isEnabled = false
                findViewById<AppCompatEditText>(R.id.tvStateName)?.setText("")
                findViewById<AppCompatEditText>(R.id.tvCityName).setText("")

                val optionsList1 = ArrayList<String>()
                optionsList1.add("Seleccione una colonia")
                val adapter = ArrayAdapter(applicationContext, android.R.layout.simple_spinner_item, optionsList1)
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                findViewById<Spinner>(R.id.spnLocations)?.adapter = adapter

                Snackbar.make(findViewById(android.R.id.content), getString(R.string.zipCodeInvalite), Snackbar.LENGTH_SHORT).show()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.transactionError), Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * Finds the spinner position of address.locationCode. For codes [A, B, C] with stored code B,
     * i reaches 2 at B, so position 2 is selected. With no match it stays 0, the placeholder, and
     * with duplicate codes the last match wins. The spinner's item listener then sets location
     * from that position.
     */
    private fun setAddress() {
        var i = 0
        var spnIndex = 0
        // Spinner index is offset by one because of the placeholder entry
        for (location in locationsList) {
            i++
            if (address?.locationCode == location.code) {
                spnIndex = i
            }
        }

        findViewById<Spinner>(R.id.spnLocations)?.setSelection(spnIndex)
        searchAddress = false
    }

    /**
     * Checks the fields in a fixed order and shows the message for the first failure only. After
     * that it builds the request for the current action.
     */
    private suspend fun saveAddress() {
        try {
            val zip = findViewById<AppCompatEditText>(R.id.tvZipCode).text.toString().trim()
            val street = findViewById<AppCompatEditText>(R.id.tvStreetName).text.toString().trim()
            val exteriorNumber = findViewById<AppCompatEditText>(R.id.tvExteriorNumber).text.toString().trim()
            val interiorNumber = findViewById<AppCompatEditText>(R.id.tvInteriorNumber).text.toString().trim()
            val betweenStreets = findViewById<AppCompatEditText>(R.id.tvBetweenStreets).text.toString().trim()
            val phone = findViewById<AppCompatEditText>(R.id.tvPhone).text.toString().trim()
            val personName = findViewById<AppCompatEditText>(R.id.tvPersonName).text.toString().trim()
            val personLastName = findViewById<AppCompatEditText>(R.id.tvPersonLastName).text.toString().trim()
            val reference = findViewById<AppCompatEditText>(R.id.tvReferenceDescription).text.toString().trim()

            if (street.isEmpty()) {
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.streetInvalite), Snackbar.LENGTH_SHORT).show()
                return
            }

            if (exteriorNumber.isEmpty()) {
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.exteriorNumberInvalite), Snackbar.LENGTH_SHORT).show()
                return
            }

            if (zip.isEmpty()) {
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.zipCodeInvalite), Snackbar.LENGTH_SHORT).show()
                return
            }

            if (location == null) {
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.locationInvalite), Snackbar.LENGTH_SHORT).show()
                return
            }

            if (personName.isEmpty()) {
                Snackbar.make(findViewById(android.R.id.content), "Es necesario capturar nombre (s) de persona quien recibe", Snackbar.LENGTH_SHORT).show()
                return
            }

            if (personLastName.isEmpty()) {
                Snackbar.make(findViewById(android.R.id.content), "Es necesario capturar apellidos de persona quien recibe", Snackbar.LENGTH_SHORT).show()
                return
            }
            // Only the length is checked: a 9-character phone is rejected and any 10 or more
            // trimmed characters pass.
            if (phone.isEmpty() || phone.length < 10) {
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.phoneInvalite), Snackbar.LENGTH_SHORT).show()
                return
            }

            // location is non-null after the check above. Missing required codes throw, and the
            // generic catch reports them.
            val stateCode: String = location!!.stateCode!!
            val municipalityCode: String = location!!.municipalityCode!!
            val locationCode: String = location!!.code!!
            val locationName: String = location!!.name!!
            val state: String = location!!.state?.name ?: ""
            // Holds the municipality name, sent as the "municipality" extra; it is empty when the
            // relation is missing.
            val country: String = location!!.municipality?.name ?: ""

            if (action == "newAddress") {
                paramsAddress = NewAddressRequest(zip, stateCode, municipalityCode, locationCode, street, exteriorNumber, interiorNumber, betweenStreets, personName, personName, personLastName, phone, reference, lat.toString(), lng.toString())

                // With coordinates already known the address is saved directly, otherwise they are confirmed on a map first
                if (lat != 0.0 && lng != 0.0) {
                    // Launched separately, so failures in the network save are reported by
                    // saveAddressCoordinates and never reach the catch blocks below.
                    GlobalScope.launch(Dispatchers.Main) { saveAddressCoordinates() }
                } else {
                    // ConfirmAddressMap returns its coordinates to onActivityResult under
                    // SAVE_COORDINATES, and only that path triggers the save.
                    val intent = Intent(this, ConfirmAddressMap::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.putExtra("mapType", "CONFIRM_ADDRESS")
                    intent.putExtra("street", street)
                    intent.putExtra("exteriorNumber", exteriorNumber)
                    intent.putExtra("location", locationName)
                    intent.putExtra("zip", zip)
                    intent.putExtra("municipality", country)
                    intent.putExtra("state", state)
                    startActivityForResult(intent, SAVE_COORDINATES)
                }
            } else {
                // The edit branch needs the address from the intent, since address!!.id supplies
                // the id being updated.
                val municipalityStateCode: String = location!!.municipalityStateCode!!
                val locationMunicipalityStateCode: String = location!!.locationMunicipalityStateCode!!

                // The edit request holds lat and lng as doubles, while the new request holds them
                // as strings.
                val values = EditAddressValues(personName, reference, zip, street, exteriorNumber, interiorNumber, betweenStreets, personName, personLastName, phone, address!!.id, lat, lng)
                // This local shadows the location field for the rest of the block.
                val location = EditAddressLocation(stateCode, municipalityStateCode, locationMunicipalityStateCode)
                paramsAddressEdit = EditAddressRequest(values, location)

                if (lat != 0.0 && lng != 0.0) {
                    GlobalScope.launch(Dispatchers.Main) { saveAddressCoordinates() }
                } else {
                    val intent = Intent(this, ConfirmAddressMap::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.putExtra("mapType", "CONFIRM_ADDRESS")
                    intent.putExtra("street", street)
                    intent.putExtra("exteriorNumber", exteriorNumber)
                    intent.putExtra("location", locationName)
                    intent.putExtra("zip", zip)
                    intent.putExtra("municipality", country)
                    intent.putExtra("state", state)
                    startActivityForResult(intent, SAVE_COORDINATES)
                }
            }
        } catch (httpEx: HttpException) {
            // The error body is expected to look like {"error": {"message": ...}}. The "error"
            // value is stringified and parsed again; any other body shows the generic error.
            val message = try {
                // A null error body throws inside this try, so it falls back to the generic
                // message. A body of {"error":{"message":"X"}} shows X.
                val errorBody = httpEx.response()?.errorBody()!!.string()
                val errorObject = JSONObject(errorBody).get("error").toString()
                val jsonObject = JSONObject(errorObject)
                jsonObject.getString("message")
            } catch (e: Exception) {
                getString(R.string.transactionError)
            }
            Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show()
        } catch (ex: Exception) {
            ex.printStackTrace()
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.transactionError), Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * Only a successful return from ConfirmAddressMap continues. If it is cancelled, nothing is
     * saved and the form stays open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, result: Intent?) {
        super.onActivityResult(requestCode, resultCode, result)

        if (requestCode == SAVE_COORDINATES && resultCode == RESULT_OK) {
            // Bundle.getDouble gives 0.0 for a missing key. These values go into the pending
            // request and not into the activity's lat and lng fields.
            val lat = result?.extras?.getDouble("lat") ?: 0.0
            val lng = result?.extras?.getDouble("lng") ?: 0.0

            try {
                if (action == "newAddress") {
                    paramsAddress.lat = lat.toString()
                    paramsAddress.lng = lng.toString()
                } else {
                    paramsAddressEdit.values!!.lat = lat
                    paramsAddressEdit.values!!.lng = lng
                }
            } catch (ex: Exception) {
                // A failure here is only logged, and the save below still runs with whatever
                // coordinates the request already holds.
                ex.printStackTrace()
            }

            // In edit mode, values was set by saveAddress before the map was launched.
            GlobalScope.launch(Dispatchers.Main) { saveAddressCoordinates() }
        }
    }

    /**
     * Sends the pending request for the current action. A new address returns its created fields
     * to the caller, stores its zip as the favorite and finishes. An edit shows a confirmation and
     * finishes. When created or updated is false, nothing is shown and the activity stays open.
     */
    private suspend fun saveAddressCoordinates() {
        try {
            if (action == "newAddress") {
                val adminServices = RetrofitClient.buildService(AdminServices::class.java, this)
                val newAddress = adminServices.createAddressUser(DataNewAddress(paramsAddress)).await()
                if (newAddress.created) {
                    val returnIntent = Intent()
                    returnIntent.putExtra("idAddress", newAddress.createdAddress!!.addressId)
                    returnIntent.putExtra("addressName", newAddress.createdAddress!!.name)
                    returnIntent.putExtra("street", newAddress.createdAddress!!.street)
                    returnIntent.putExtra("exteriorNumber", newAddress.createdAddress!!.exteriorNumber)
                    returnIntent.putExtra("interiorNumber", newAddress.createdAddress!!.interiorNumber)
                    returnIntent.putExtra("locationId", newAddress.createdAddress!!.locationCode)
                    returnIntent.putExtra("locationName", newAddress.createdAddress!!.location)
                    returnIntent.putExtra("zipCode", newAddress.createdAddress!!.zip)
                    returnIntent.putExtra("city", newAddress.createdAddress!!.municipality)
                    returnIntent.putExtra("State", newAddress.createdAddress!!.state)
                    returnIntent.putExtra("lat", newAddress.createdAddress!!.lat)
                    returnIntent.putExtra("lng", newAddress.createdAddress!!.lng)
                    session.setZipCodeFavorite(newAddress.createdAddress!!.zip)

                    setResult(RESULT_OK, returnIntent)
                    finish()
                }
            } else {
                // Any exception here, HTTP errors included, shows only the generic transaction
                // message.
                val editAddress = RetrofitClient.buildService(AdminServices::class.java, this).editAddressUser(DataEditAddress(paramsAddressEdit)).await()
                if (editAddress.updated) {
                    Snackbar.make(findViewById(android.R.id.content), "Se ha guardado la dirección correctamente", Snackbar.LENGTH_SHORT).show()
                    setResult(RESULT_OK)
                    finish()
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.transactionError), Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * Coordinates from the edit prefill are placed directly; otherwise the map waits for geocoding
     * from the form.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        if (lat != 0.0 && lng != 0.0) validateMap(false)
        else validateMap(true)
    }

    /**
     * With formValues true, geocodes the form text if all six parts are non-empty and hides the
     * map otherwise. With false, it places the marker at the current lat and lng. Only the false
     * branch and a fully filled form touch mMap, which onMapReady must have set.
     */
    private fun validateMap(formValues: Boolean) {
        var marker: Marker?

        val street = findViewById<AppCompatEditText>(R.id.tvStreetName).text.toString().trim()
        val exteriorNumber = findViewById<AppCompatEditText>(R.id.tvExteriorNumber).text.toString().trim()
        val zip = findViewById<AppCompatEditText>(R.id.tvZipCode).text.toString().trim()
        val city = findViewById<AppCompatEditText>(R.id.tvCityName).text.toString().trim()
        val state = findViewById<AppCompatEditText>(R.id.tvStateName).text.toString().trim()

        if (formValues) {
            if (street.isNotEmpty() && exteriorNumber.isNotEmpty() && locationName.isNotEmpty() && zip.isNotEmpty() && city.isNotEmpty() && state.isNotEmpty()) {
                findViewById<LinearLayout>(R.id.containerMap)?.visibility = View.VISIBLE

                mMap.clear()
                // A form with street "Main", number "12", location "Centro", zip "64000", city and
                // state gives "Main 12 Centro 64000 city state" as the query.
                val locationAddress = "$street $exteriorNumber $locationName $zip $city $state"

                // The Geocoder call is synchronous and returns before the map is updated.
                val coordinates = getLocation(locationAddress)
                if (coordinates != null) {
                    lat = coordinates[0]
                    lng = coordinates[1]

                    var center = LatLng(lat, lng)
                    marker = mMap.addMarker(MarkerOptions().position(center))
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 17f))
                    // Each call replaces the click listener. A tap moves the single marker and
                    // updates lat and lng, so the tapped point is the one that saveAddress sends.
                    mMap.setOnMapClickListener { latLng ->
                        marker?.remove()
                        center = LatLng(latLng.latitude, latLng.longitude)
                        marker = mMap.addMarker(MarkerOptions().position(center))
                        lat = latLng.latitude
                        lng = latLng.longitude
                        mMap.animateCamera(CameraUpdateFactory.newLatLng(center), 400, null)
                    }
                } else {
                    // When geocoding fails the map is hidden, but lat and lng keep their previous
                    // values.
                    findViewById<LinearLayout>(R.id.containerMap)?.visibility = View.GONE
                }
            } else {
                findViewById<LinearLayout>(R.id.containerMap)?.visibility = View.GONE
            }
        } else {
            mMap.clear()
            findViewById<LinearLayout>(R.id.containerMap).visibility = View.VISIBLE
            var center = LatLng(lat, lng)
            marker = mMap.addMarker(MarkerOptions().position(center))
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 17f))
            mMap.setOnMapClickListener { latLng ->
                marker?.remove()
                center = LatLng(latLng.latitude, latLng.longitude)
                marker = mMap.addMarker(MarkerOptions().position(center))
                lat = latLng.latitude
                lng = latLng.longitude
                mMap.animateCamera(CameraUpdateFactory.newLatLng(center), 400, null)
            }
        }
    }

    /**
     * Asks for at most one match and returns [latitude, longitude]. An empty result makes
     * address[0] throw, and any failure returns null.
     */
    private fun getLocation(strAddress: String?): DoubleArray? {
        return try {
            val coder = Geocoder(this)
            val address: List<Address> = coder.getFromLocationName(strAddress!!, 1)

            doubleArrayOf(address[0].latitude, address[0].longitude)
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
    }

    inner class SpinnerOnItemSelectedListener : Activity(), AdapterView.OnItemSelectedListener {

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }

        /**
         * Does nothing while locationsList is empty. Position p maps to locationsList[p - 1], so
         * position 2 selects the second location, which is then geocoded.
         */
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            if (locationsList.size < 1) return
            // Position 0 is the placeholder entry
            if (position > 0) {
                location = locationsList[position - 1]
                locationName = location!!.name
                validateMap(true)
            }
        }
    }
}
