/*
 * Shows a form for a customer's tax billing data and either creates a record or, when started with
 * the action extra "editData", updates the record passed in as JSON. When the zip field reaches
 * five characters, a server lookup fills the colony spinner and the state and city fields.
 * locationsList mirrors the spinner entries after a placeholder at position 0, and the item
 * listener turns a pick into location. In edit mode the form is prefilled, and searchAddress makes
 * the first lookup reselect the saved colony. Saving validates the fields in a fixed order, sends
 * a create or update request and returns RESULT_OK on success.
 */
package com.ixtetec.Activities.AccountOptions.BillingData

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

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.Toolbar

import com.caldatra.Clases.Locations
import com.caldatra.Network.AdminServices
import com.caldatra.Network.DataNewTaxInfo
import com.caldatra.Network.RetrofitClient
import com.caldatra.Network.SaveTaxDataResponse
import com.caldatra.Network.TaxData
import com.caldatra.Network.TaxDataRequest
import com.caldatra.R
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class TaxDataActivity : AppCompatActivity() {
    /**
     * Locations from the latest zip lookup, in spinner order; spinner position p maps to index p -
     * 1 because position 0 is the placeholder.
     */
    private val locationsList = ArrayList<Locations>()
    /**
     * Parsed from the taxData extra in edit mode only; its id is sent on update and its
     * locationCode is used to restore the colony.
     */
    private var taxData:TaxData? = null
    /**
     * One-shot flag: set after prefilling so the next non-empty lookup calls setAddress, which
     * clears it.
     */
    private var searchAddress = false
    /**
     * Colony picked in the spinner; its codes are saved as stateCode, municipalityCode and
     * locationCode. It is reset to null whenever the zip text is not five characters long.
     */
    private var location : Locations? = null
    private var action = ""
    /**
     * Person type spinner index: 0 is Física and 1 is Moral; only 1 is saved as pmf 1.
     */
    var selection = 0
    var entry = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tax_data)
        setToolbar()
        // A missing extra turns into the text "null", which is treated as create mode.
        action = intent.extras?.getString("action").toString()
        // The watcher is attached before the edit-mode setText calls, so prefilling a five-digit
        // zip starts a lookup. That coroutine is posted to the main thread and runs after onCreate
        // returns, by which time searchAddress is already true.
        findViewById<AppCompatEditText>(R.id.etCustomerZipCode).addTextChangedListener(zipCdeWatcher)
        findViewById<AppCompatSpinner>(R.id.spinnerLocations).onItemSelectedListener = SpinnerOnItemSelectedListener()
        if(action == "editData"){
            val gson = Gson()
            // Gson returns null for a missing extra, so every setText below then receives null.
            taxData =gson.fromJson(intent.extras?.getString("taxData"), object : TypeToken<TaxData?>() {}.type)
            findViewById<AppCompatEditText>(R.id.etCustomerZipCode).setText(taxData?.zip)
            findViewById<AppCompatEditText>(R.id.etCustomerName).setText(taxData?.name)
            findViewById<AppCompatEditText>(R.id.etCustomerFirstLastName).setText(taxData?.firstLastName)
            findViewById<AppCompatEditText>(R.id.etCustomerSecondLastName).setText(taxData?.secondLastName)
            findViewById<AppCompatEditText>(R.id.etCustomerPhone).setText(taxData?.phone)
            findViewById<AppCompatEditText>(R.id.etCustomerStreet).setText(taxData?.street)
            findViewById<AppCompatEditText>(R.id.etCustomerExtNumber).setText(taxData?.exteriorNumber)
            findViewById<AppCompatEditText>(R.id.etCustomerIntNumber).setText(taxData?.interiorNumber)
            findViewById<AppCompatEditText>(R.id.etCustomerRazon).setText(taxData?.businessName)
            findViewById<AppCompatEditText>(R.id.etCustomerRFC).setText(taxData?.rfc)
            findViewById<AppCompatEditText>(R.id.etCustomerMail).setText(taxData?.email)
            findViewById<AppCompatEditText>(R.id.etCustomerINE).setText(taxData?.voterID)
            // If taxData is null, the exception is printed and selection stays 0 (Física).
            try {
                selection = taxData!!.isLegalEntity
            }catch (e:Exception){
                e.printStackTrace()
            }
            searchAddress = true
        }
        // Runs after selection is read so the spinner opens on the saved person type.
        configPersonType()
        findViewById<AppCompatSpinner>(R.id.spinnerPersonType).onItemSelectedListener = SpinnerOnPersonSelectedListener()
        findViewById<Button>(R.id.btnSaveData).setOnClickListener {
            // Disabled to block repeated saves; validateData re-enables it after a validation
            // message or a failed save.
            findViewById<Button>(R.id.btnSaveData).isEnabled = false
            GlobalScope.launch(Dispatchers.Main) { validateData() }
        }
    }

    private val zipCdeWatcher: TextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {}
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // A total length of five, or five characters inserted at once as in a paste, starts a
            // lookup; any other change clears the colony data. Example: typing the fifth digit of
            // 12345 gives length 5, and deleting one digit gives 4, which clears.
            if (s?.length == 5 || count == 5) {
                GlobalScope.launch(Dispatchers.Main) { setLocations() }
            }else{
                findViewById<AppCompatEditText>(R.id.etCustomerCity)?.setText("")
                findViewById<AppCompatEditText>(R.id.etCustomerState)?.setText("")
                location = null
                // Leaves only the placeholder; locationsList is not cleared, but its entries
                // cannot be reached because the listener ignores position 0.
                val items: MutableList<String> = ArrayList()
                items.add("Seleccione una colonia")
                val adapter = ArrayAdapter(
                    applicationContext,
                    android.R.layout.simple_spinner_item, items
                )
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                findViewById<AppCompatSpinner>(R.id.spinnerLocations)?.adapter = adapter
            }
        }

    }

    /**
     * Item order defines selection: index 0 is Física and index 1 is Moral, matching the pmf rule
     * in validateData.
     */
    private fun configPersonType() {
        val items: MutableList<String> = ArrayList()
        items.add("Física")
        items.add("Moral")
        val adapter = ArrayAdapter(
            applicationContext,
            android.R.layout.simple_spinner_item, items
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<AppCompatSpinner>(R.id.spinnerPersonType)?.adapter = adapter
        findViewById<AppCompatSpinner>(R.id.spinnerPersonType).setSelection(selection)
    }

    private fun setToolbar() {
        val toolbar: Toolbar = findViewById(R.id.main_toolbar)
        setSupportActionBar(toolbar)
        // The arrow's click arrives as android.R.id.home in onOptionsItemSelected.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        supportActionBar?.title = "Datos fiscales"
    }

    override fun onBackPressed() {
        super.onBackPressed()
        this.finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Closes the screen without setting a result, the same as the system back button.
        if (item.getItemId() == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Queries the colonies for the typed zip and rebuilds the colony spinner, state and city from
     * the answer.
     */
    suspend fun setLocations(){
        val items: MutableList<String> = ArrayList()
        try {
            items.add("Seleccione una colonia")
            // toInt throws on a non-numeric zip before any request is sent; the catch below prints
            // the exception, and the spinner and locationsList stay unchanged.
            val zip = findViewById<AppCompatEditText>(R.id.etCustomerZipCode).text.toString().trim()
            // Asks for the locations with this zip and includes their state and municipality
            // records, which the loop reads for the state and city fields.
            val query = "{\"where\": {\"zip\": \"${zip.toInt()}\"}, \"include\": [ \"state\", \"municipality\",\"type\"]}"
            val response = RetrofitClient.buildService(AdminServices::class.java, this)
                .getLocations(query).await()
            // Spinner positions map onto locationsList, so it only holds the current lookup
            locationsList.clear()
            if (response.isNotEmpty()) {
                findViewById<AppCompatSpinner>(R.id.spinnerLocations).isEnabled = true
                for (item in response) {
                    locationsList.add(
                        Locations(
                            item.id!!,
                            item.code!!,
                            item.zip!!,
                            item.locationTypeCode!!,
                            item.stateCode!!,
                            item.municipalityStateCode!!,
                            item.municipalityCode!!,
                            item.locationMunicipalityStateCode!!,
                            item.cityCode!!,
                            item.name!!,
                            item.zone!!,
                            item.type,
                            item.state,
                            item.municipality
                        )
                    )
                    val state = item.state!!.name!!
                    val municipality = item.municipality!!.name!!

                    items.add(item.name.toString())
                    // Written on every pass, so the state and city shown come from the last
                    // returned location.
                    findViewById<AppCompatEditText>(R.id.etCustomerState)?.setText(state)
                    findViewById<AppCompatEditText>(R.id.etCustomerCity)?.setText(municipality)
                }
                val adapter = ArrayAdapter(
                    applicationContext,
                    android.R.layout.simple_spinner_item, items
                )
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                findViewById<AppCompatSpinner>(R.id.spinnerLocations)?.adapter = adapter
                // Position 0 is the placeholder, which the item listener ignores, so this does not
                // change location.
                findViewById<AppCompatSpinner>(R.id.spinnerLocations)?.setSelection(0)
                // In edit mode, the first non-empty lookup reselects the saved colony.
                if (searchAddress) setAddress()
            }else{
                // With no colonies for this zip, the spinner is disabled and holds only the
                // placeholder, so no new colony can be picked.
                findViewById<AppCompatSpinner>(R.id.spinnerLocations).isEnabled = false
                findViewById<AppCompatEditText>(R.id.etCustomerState)?.setText("")
                findViewById<AppCompatEditText>(R.id.etCustomerCity).setText("")
                val items: MutableList<String> = ArrayList()
                items.add("Seleccione una colonia")
                val adapter = ArrayAdapter(
                    applicationContext,
                    android.R.layout.simple_spinner_item, items
                )
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                findViewById<AppCompatSpinner>(R.id.spinnerLocations).adapter = adapter
                Snackbar.make(
                    findViewById(android.R.id.content),
                    getString(R.string.zipCodeInvalite),
                    Snackbar.LENGTH_SHORT
                ).show()
            }
        }catch(e:Exception){
            e.printStackTrace()
        }
    }

    private fun setAddress(){
        var id = 0
        // Spinner positions are list index + 1 because of the placeholder; if no entry's code
        // (what validateData saves as locationCode) matches the saved locationCode, id stays 0
        // and the placeholder is shown. When several match, the last one wins.
        locationsList.forEachIndexed { index, locations ->
            if(taxData?.locationCode == locations.code) id = index+1
        }
        findViewById<AppCompatSpinner>(R.id.spinnerLocations).setSelection(id)
        // Cleared so that later zip changes do not reselect the saved colony.
        searchAddress = false
    }

    /**
     * Reads the form, reports only the first problem found, then sends a create or update request
     * depending on action.
     */
    suspend fun validateData() {
        try{
            val zip = findViewById<AppCompatEditText>(R.id.etCustomerZipCode).text.toString().trim()
            val name = findViewById<AppCompatEditText>(R.id.etCustomerName).text.toString().trim()
            val firstLastName = findViewById<AppCompatEditText>(R.id.etCustomerFirstLastName).text.toString().trim()
            val secondLastName = findViewById<AppCompatEditText>(R.id.etCustomerSecondLastName).text.toString().trim()
            val phone = findViewById<AppCompatEditText>(R.id.etCustomerPhone).text.toString().trim()
            val street = findViewById<AppCompatEditText>(R.id.etCustomerStreet).text.toString().trim()
            val extNumber = findViewById<AppCompatEditText>(R.id.etCustomerExtNumber).text.toString().trim()
            val intNumber = findViewById<AppCompatEditText>(R.id.etCustomerIntNumber).text.toString().trim()
            val razon = findViewById<AppCompatEditText>(R.id.etCustomerRazon).text.toString().trim()
            val rfc = findViewById<AppCompatEditText>(R.id.etCustomerRFC).text.toString().trim()
            val mail = findViewById<AppCompatEditText>(R.id.etCustomerMail).text.toString().trim()
            val ine = findViewById<AppCompatEditText>(R.id.etCustomerINE).text.toString().trim()
            val pmf = if(selection == 1) 1 else 0
            // Each check sets msg only while it is still empty, so the first gap in this order
            // wins: name, first last name, phone, RFC, business name, email, street, exterior
            // number, zip, colony, INE. Second last name and interior number are not checked.
            // Example: with both phone and RFC empty, only the phone message shows.
            var msg = if(name.isEmpty()) "Favor de capturar nombre de cliente" else ""
            if(firstLastName.isEmpty() && msg.isEmpty()) msg = "Favor de capturar apellido paterno"
            if(phone.isEmpty() && msg.isEmpty()) msg = "Favor de capturar número de teléfono"
            if(rfc.isEmpty() && msg.isEmpty()) msg = "Favor de capturar RFC"
            if(razon.isEmpty() && msg.isEmpty()) msg = "Favor de capturar razón social"
            if(mail.isEmpty() && msg.isEmpty()) msg = "Favor de capturar correo electrónico"
            if(street.isEmpty() && msg.isEmpty()) msg = "Favor de capturar calle del domicilio"
            if(extNumber.isEmpty() && msg.isEmpty()) msg = "Favor de capturar número exterior del domicilio"
            if (zip.isEmpty() && msg.isEmpty()) msg = "Favor de capturar código postal del domicilio"
            // These codes come from the colony picked in the spinner, not from the zip text; with
            // no pick they are empty and the colony check below fires.
            val stateCode = location?.stateCode ?: ""
            val municipalityCode = location?.municipalityCode ?: ""
            val locationCode = location?.code ?: ""

            if (locationCode.isEmpty() && msg.isEmpty()) msg = "Favor de seleccionar una colonia"
            if(ine.isEmpty() && msg.isEmpty()) msg = "Favor de capturar folio INE "
            if(msg.isNotEmpty()) {
                Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_SHORT).show()
                findViewById<Button>(R.id.btnSaveData).isEnabled = true
            }else{
                val services = RetrofitClient.buildService(AdminServices::class.java, this)
                val response: SaveTaxDataResponse
                // Update sends the parsed record's id, or 0 when taxData is null; create leaves
                // the id out.
                if(action == "editData"){
                    response = services
                        .uptadeTaxDataInfo(DataNewTaxInfo(TaxDataRequest(zip, name,firstLastName,secondLastName,phone,stateCode,municipalityCode,locationCode,street,extNumber,intNumber, razon, rfc, mail,pmf, ine, taxData?.id ?: 0))).await()
                }else{
                    response = services
                        .createTaxDataInfo(DataNewTaxInfo(TaxDataRequest(zip, name,firstLastName,secondLastName,phone,stateCode,municipalityCode,locationCode,street,extNumber,intNumber, razon, rfc, mail,pmf, ine))).await()
                }
                // Returns RESULT_OK with an empty Intent to the caller and closes the form.
                if(response.success){
                    setResult(Activity.RESULT_OK, Intent())
                    finish()
                }else{
                    findViewById<Button>(R.id.btnSaveData).isEnabled = true
                    Snackbar.make(findViewById(android.R.id.content), "No se ha podido guardar los datos de facturación",  Snackbar.LENGTH_SHORT).show()
                }
            }
        }catch (e: Exception){
            // Any exception from reading the form or from the request lands here and shows a save
            // error.
            Snackbar.make(findViewById(android.R.id.content), "No se ha podido guardas los datos de facturación",  Snackbar.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    /**
     * Keeps selection in step with the person type spinner; validateData reads it to build pmf.
     */
    inner class SpinnerOnPersonSelectedListener : Activity(), AdapterView.OnItemSelectedListener {
        override fun onItemSelected(
            adapterView: AdapterView < * >?, view: View?, position: Int,
            id: Long
        ) {
            selection = position
        }

        override fun onNothingSelected(arg0: AdapterView < * > ? ) {}

    }

    /**
     * Turns a colony pick into location; the placeholder at position 0 is ignored, so picking it
     * does not clear location.
     */
    inner class SpinnerOnItemSelectedListener : Activity(), AdapterView.OnItemSelectedListener {
        override fun onItemSelected(
            adapterView: AdapterView < * >?, view: View?, position: Int,
            id: Long
        ) {
            // Example: with three colonies listed, position 2 picks locationsList[1].
            if (locationsList.size >= 1 && position > 0) location = locationsList[position - 1]
        }

        override fun onNothingSelected(arg0: AdapterView < * > ? ) {}

    }
}
