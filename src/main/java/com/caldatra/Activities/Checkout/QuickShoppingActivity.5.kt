package com.caldatra.Activities.Checkout

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixtetec.Interfaces.OnTaxDataClick
import com.caldatra.Network.AddressResponse
import com.caldatra.Network.AdminServices
import com.caldatra.Network.BranchStockResponse
import com.caldatra.Network.ProductRequest
import com.caldatra.Network.RetrofitClient
import com.caldatra.Network.ZonesStores
import com.caldatra.R
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.snackbar.Snackbar

class QuickShoppingActivity : AppCompatActivity(), OnMapReadyCallback, OnTaxDataClick {

    // <editor-fold defaultstate="collapsed" desc="variable definition">
    private lateinit var itemCart: ProductRequest
    private var bluepointsBalance: String ?= null
    lateinit var address: MutableList<AddressResponse>
    private lateinit var addressList: MutableList<String>
    var addressSelected: AddressResponse ?= null
    lateinit var retrofitClient: AdminServices
    lateinit var stateList: ArrayList<BranchStockResponse>
    var storeSelected: ZonesStores ?= null
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="get and verify stock">
    private suspend fun getStock() {
        try {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressBar)?.bringToFront()
            val stockName: MutableList<String> = mutableListOf()
            val storeList: ArrayList<ZonesStores> = arrayListOf()
            // The placeholder takes spinner position 0, so each state name sits one position after
            // its index in stateList.
            stockName.add("Selecciona un estado")
            // Uses the current retrofitClient, which may carry the favorite address zip.
            var stock = retrofitClient.getBranchStock(itemCart.code, itemCart.size).await()
            stateList = stock
            for (state in stateList) {
                for (zone in state.zones) {
                    storeList.addAll(zone.stores)
                }
                stockName.add(state.name)
            }
            // Markers go up for every store of every state and zone before the user picks
            // anything.
            addStoreMarker(storeList)
            val spnAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, stockName)
            spnAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            findViewById<Spinner>(R.id.spnClickAndCollectState)?.adapter = spnAdapter
            findViewById<Spinner>(R.id.spnClickAndCollectState)?.onItemSelectedListener = StateSpinnerListener(this)
            findViewById<Spinner>(R.id.spnClickAndCollectMunicipality)?.onItemSelectedListener = MunicipalitySpinnerListener(this)
            findViewById<Spinner>(R.id.spnClickAndCollectBranch)?.onItemSelectedListener = BranchSpinnerListener(this)
            findViewById<TextView>(R.id.tvGoogleMaps)?.setOnClickListener {
                openStoreInMaps(this, it)
            }
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        } catch (error: Exception) {
            // The progress bar is hidden on failure too, so it never stays over the screen after
            // an error.
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            error.printStackTrace()
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="maps functions">
    private fun openStoreInMaps(activity: QuickShoppingActivity, view: View) {
        try {
            // Throws when no store is selected yet. The catch below turns the tap into a no-op.
            val lat: String = activity.storeSelected!!.lat.toString()
            val lon: String = activity.storeSelected!!.lng.toString()
            val gmmIntentUri = Uri.parse("https://www.google.com/maps/dir//${lat},${lon}/@${lat},${lon},16z")
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            mapIntent.setPackage("com.google.android.apps.maps")
            // Restricted to the Google Maps package; if it is not installed, the tap does nothing.
            if (mapIntent.resolveActivity(activity.packageManager) != null) {
                activity.startActivity(mapIntent)
            }
        } catch (error: Exception) {
            error.printStackTrace()
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="get bluepoints and address from user">
    private suspend fun getBluePointsInfo() {
        try {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressBar)?.bringToFront()
            val response = RetrofitClient.buildService(AdminServices::class.java, this).getBluepointsInfo().await()
            // A null response leaves bluepointsBalance at its previous value.
            if (response != null) bluepointsBalance = response.balance.toString()
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        } catch (error: Exception) {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
            error.printStackTrace()
        }
    }

    private suspend fun getAddressInfo() {
        try {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressBar)?.bringToFront()
            val response = retrofitClient.getAddressUser().await()
            // Counts the addresses before the first favorite, which is that favorite's spinner
            // index. For example, with three addresses and the favorite third, favPos ends at 2.
            var favPos = 0
            // On a null or empty response, only a placeholder line is added. address and
            // addressSelected are left as they were.
            if (response.isNullOrEmpty()) {
                addressList.add("No se encontraron domicilios registrados.")
            } else {
                var isDefaultFound = false
                address.clear()
                addressList.clear()
                for (item in response) {
                    address.add(item)
                    val receiverName = item.name
                    var streetName = item.street
                    var exteriorNumber = item.exteriorNumber
                    var interiorNumber = item.interiorNumber
                    var neighborhoodName = item.location
                    var addressType = item.type
                    var cityName = item.municipality
                    var stateName = item.state
                    var zipCode = item.zip
                    val receiverNameText = if (receiverName.isEmpty()) "" else "$receiverName\n"
                    val streetNameText = if (streetName.isEmpty()) "" else streetName
                    // Example: exterior "12" and interior "3" give " #12 #3\n", and exterior "12"
                    // alone gives " #12\n".
                    val exteriorNumberText = if (exteriorNumber.isEmpty()) (if (interiorNumber.isEmpty()) "" else interiorNumber) else if (interiorNumber.isEmpty()) " #${exteriorNumber}\n" else " #${exteriorNumber} #${interiorNumber}\n"
                    val addressTypeText = if (addressType.isEmpty()) "" else "$addressType "
                    val neighborhoodNameText = if (neighborhoodName.isEmpty()) "" else "$neighborhoodName\n"
                    val cityNameText = if (cityName.isEmpty()) "" else "$cityName, "
                    val stateNameText = if (stateName.isEmpty()) "" else "$stateName\n"
                    val zipCodeText = if (zipCode.isEmpty()) "" else "C.P " + zipCode
                    val addressResponse = "${receiverNameText}${streetNameText}${exteriorNumberText}${addressTypeText}${neighborhoodNameText}${cityNameText}${stateNameText}${zipCodeText}"
                    addressList.add(addressResponse)
                    if (!isDefaultFound) {
                        if (item.favorite) {
                            isDefaultFound = true
                            addressSelected = item
                            // Only the first favorite address rebuilds the client with its zip, so
                            // later calls such as getCheckoutInfo() and getStock() go through a
                            // client carrying that zip. Without a favorite, the previous client is
                            // kept.
                            retrofitClient = RetrofitClient.buildService(AdminServices::class.java, this, addressSelected!!.zip)
                        } else favPos += 1
                    }
                }
            }
            var favPosition = 0
            // With no favorite, favPos ends equal to the list size (3 of 3), so the spinner falls
            // back to the first entry.
            if (favPos < addressList.size) favPosition = favPos
            val spnAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, addressList)
            spnAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            findViewById<Spinner>(R.id.spnAddress)?.adapter = spnAdapter
            findViewById<Spinner>(R.id.spnAddress)?.setSelection(favPosition)
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            // Runs only when the address load succeeds, and after the client may have been rebuilt
            // with the favorite zip.
            getCheckoutInfo()
        } catch (error: Exception) {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.transactionError), Snackbar.LENGTH_SHORT).show()
            error.printStackTrace()
        }
    }
    // </editor-fold>
}
