/*
 * Shows the user's saved addresses from the server in a list, lets them add one through
 * AddAddressActivity, and lets them mark one as favorite. When opened with the "return" extra, it
 * can also hand the favorite back to the caller as JSON. All network work runs in coroutines on a
 * main-thread scope. getInfo loads the list on create and again after a successful add. A tap on
 * an address reaches setMainAddress, which updates the adapter, selectedAddress and the session
 * zip. selectAddress can finish the screen only once some favorite is known.
 */
package com.ixtetec.Activities.Address

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixtetec.Adapters.ReDesign.AddressAdapterDesign
import com.caldatra.Activities.AccountOptions.Address.AddAddressActivity
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Interfaces.OnAddressClick
import com.caldatra.Network.AddressResponse
import com.caldatra.Network.AdminServices
import com.caldatra.Network.FavoriteAddress
import com.caldatra.Network.FavoriteAddressRequest
import com.caldatra.Network.RetrofitClient
import com.caldatra.R
import com.caldatra.Utils.Session
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_address_list.*
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class AddressListActivity : AppCompatActivity(), OnAddressClick {
    /**
     * Set from the "return" boolean extra; when true the select button is shown, the adapter is
     * told, and the favorite snackbar is suppressed.
     */
    private var returnAddress = false
    /**
     * Request code matched in onActivityResult so that only a result from AddAddressActivity
     * triggers a reload.
     */
    private val NEW_ADDRESS = 100
    /**
     * Assigned when getInfo finds an address marked favorite or setMainAddress makes one favorite;
     * until then selectAddress does nothing.
     */
    private lateinit var selectedAddress: AddressResponse

    private val session = Session()
    private val mAdapter = AddressAdapterDesign()
    private var mFirebaseAnalytics = AppFirebaseAnalytics()
    /**
     * Scope for the network coroutines; cancelled in onDestroy so pending requests stop touching
     * views of a finished activity.
     */
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address_list)
        setToolbar()
        session.init(this)
        mFirebaseAnalytics.init(this, session.getAnalyticsId(), "Account_MyAddress")

        val extras = intent.extras
        // Missing extras and a missing key both leave this false.
        returnAddress = extras?.getBoolean("return") ?: false

        btnAddAddress?.setOnClickListener {
            val intent = Intent(this, AddAddressActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("action", "newAddress")
            startActivityForResult(intent, NEW_ADDRESS)
        }

        if (returnAddress) {
            btnSelectAddress?.visibility = View.VISIBLE
        }

        btnSelectAddress?.setOnClickListener { selectAddress() }

        scope.launch {
            getInfo()
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun setToolbar() {
        val toolbar: Toolbar = findViewById(R.id.main_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        supportActionBar?.title = "Mis domicilios"
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled results and other request codes leave the list unchanged; a saved address
        // triggers a full reload rather than a local insert.
        if (resultCode == Activity.RESULT_OK && requestCode == NEW_ADDRESS) {
            Snackbar.make(
                findViewById(android.R.id.content),
                "Se ha guardado la dirección correctamente", Snackbar.LENGTH_SHORT
            ).show()
            scope.launch {
                getInfo()
            }
        }

    }

    /**
     * Shows the progress bar, fetches every address and rebuilds the adapter with the result; any
     * exception, including a failed request, hides the bar and shows a generic error snackbar.
     */
    suspend fun getInfo() {
        try {
            progressBar?.visibility = View.VISIBLE
            progressBar?.bringToFront()
            val service = RetrofitClient.buildService(AdminServices::class.java, this)
            val listAddress = service.getAddressUser().await()
            if (listAddress.isNotEmpty()) {
                rvAddress?.visibility = View.VISIBLE
                // If several are marked favorite, the last in list order wins; if none is,
                // selectedAddress keeps its earlier value or stays unassigned.
                listAddress.forEach {
                    if (it.favorite)
                        selectedAddress = it
                }
            } else
                rvAddress?.visibility = View.GONE

            // Called even for an empty list, so the adapter always holds the same data the
            // visibility above reflects.
            mAdapter.AddressAdapterDesign(listAddress, this, returnAddress)
            rvAddress?.setHasFixedSize(true)
            rvAddress?.layoutManager = LinearLayoutManager(this)
            rvAddress?.adapter = mAdapter
            progressBar?.visibility = View.GONE

        } catch (e: Exception) {
            progressBar.visibility = View.GONE
            e.printStackTrace()
            Snackbar.make(
                findViewById(android.R.id.content),
                getString(R.string.transactionError), Snackbar.LENGTH_SHORT
            ).show()
        }
    }

    private fun selectAddress() {
        if (!::selectedAddress.isInitialized) return
        val data = Intent()
        val g = Gson()
        // The caller receives the address as a Gson JSON string under "address" and must
        // deserialize it.
        data.putExtra("address", g.toJson(selectedAddress))
        this.setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * Every click, whatever the option value, tries to make the tapped address the favorite.
     */
    override fun onAddressClick(address: AddressResponse, option: Int) {
        scope.launch {
            setMainAddress(address)
        }
    }

    private suspend fun setMainAddress(addressResponse: AddressResponse) {
        // Captured before the request: true when the tapped address was not yet favorite, so
        // tapping the current favorite gives false and shows no snackbar.
        val f = !addressResponse.favorite
        try {
            val service = RetrofitClient.buildService(AdminServices::class.java, this)
            val favoriteRequest = FavoriteAddressRequest(addressResponse.id)
            val response = service.setFavoriteAddress(FavoriteAddress(favoriteRequest)).await()

            // When the server reports no update, nothing local changes and no message is shown.
            if (response.updated) {
                mAdapter.setMainAddress(addressResponse)
                selectedAddress = addressResponse
                // Keeps the session's favorite zip code in step with the new favorite.
                session.setZipCodeFavorite(addressResponse.zip)
                if(f && !returnAddress)
                    Snackbar.make(findViewById(android.R.id.content), this.getString(R.string.newFavoriteAddress), Snackbar.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Snackbar.make(
                findViewById(android.R.id.content),
                getString(R.string.transactionError), Snackbar.LENGTH_SHORT
            ).show()
        }
    }


}
