/*
 * Shows the user's saved addresses in a list and lets them add, edit, mark as favorite or delete
 * each one, and optionally hand a chosen address back to the calling screen. onCreate wires the
 * buttons and launches getInfo, which fetches the addresses, switches between the empty-state and
 * list views, and binds the adapter. Row actions arrive through onAddressClick. Edits open
 * AddAddressActivity, while favorite and delete requests run in main-dispatcher coroutines that
 * update the adapter and the same views. selectedAddress is shared state: getInfo and
 * setMainAddress set it, and selectAddress reads it. A RESULT_OK from the add/edit screen triggers
 * a fresh getInfo load.
 */
package com.caldatra.Activities.AccountOptions.Address

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.caldatra.Adapters.AddressAdapter
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Interfaces.OnAddressClick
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

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class AddressActivity : AppCompatActivity(), OnAddressClick {

    /**
     * Request code shared by the add buttons and the edit option; onActivityResult checks it to
     * decide whether to reload the list.
     */
    private val NEW_ADDRESS = 100
    private val session: Session = Session()
    /**
     * Read from the "return" extra in onCreate. When true, the select button is shown and the flag
     * is passed on to the adapter with the list.
     */
    private var returnAddress: Boolean = false
    private val mAdapter = AddressAdapter()
    private var mFirebaseAnalytics = AppFirebaseAnalytics()
    /**
     * Runs the getInfo loads started from onCreate and onActivityResult on the main thread;
     * onDestroy cancels it, ending any load still waiting.
     */
    private val uiScope = MainScope()
    /**
     * Assigned in getInfo when some loaded address has favorite set, and in setMainAddress;
     * selectAddress does nothing until it is assigned.
     */
    private lateinit var selectedAddress: AddressResponse

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_address)

        setToolbar()

        session.init(this)
        mFirebaseAnalytics.init(this, session.getAnalyticsId(), "Account_MyAddress")

        val args = intent.extras
        // A missing extras bundle or missing "return" key both leave the flag false.
        returnAddress = args?.getBoolean("return") ?: false

        val btnAddAddress: Button? = findViewById(R.id.btnAddAddress)
        btnAddAddress?.setOnClickListener {
            val intent = Intent(this, AddAddressActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("action", "newAddress");
            startActivityForResult(intent, NEW_ADDRESS)
        }

        // Starts the same add flow with the same request code as the primary button, so both paths
        // end in the same reload.
        val btnAddAddressSecondary: Button? = findViewById(R.id.btnAddAddressSecondary)
        btnAddAddressSecondary?.setOnClickListener {
            val intent = Intent(this, AddAddressActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("action", "newAddress");
            startActivityForResult(intent, NEW_ADDRESS)
        }

        // The button is only made visible here, but the click listener below is attached either
        // way.
        if (returnAddress)
            findViewById<Button>(R.id.btnSelectAddress)?.visibility = View.VISIBLE

        val btnSelectAddress: Button? = findViewById(R.id.btnSelectAddress)
        btnSelectAddress?.setOnClickListener {
            selectAddress()
        }

        uiScope.launch {
            getInfo()
        }

    }

    private fun setToolbar() {
        val myToolbar: Toolbar = findViewById(R.id.main_toolbar)

        setSupportActionBar(myToolbar)
        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        if (supportActionBar != null) {
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        }

        if (supportActionBar != null) {
            supportActionBar?.title = "Mis direcciones"
        }

    }

    /**
     * Loads the user's addresses and rebuilds the list. Any failure other than cancellation hides
     * the spinner and shows a generic error snackbar, leaving the views as they were.
     */
    suspend fun getInfo() {
        try {
            this.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            this.findViewById<ProgressBar>(R.id.progressBar)?.bringToFront()

            val service =
                RetrofitClient.buildService(AdminServices::class.java, this@AddressActivity)
            val address = service.getAddressUser().await()

            // Exactly one of the empty-state container or the list plus its add container is
            // visible after this branch.
            if (address.isNotEmpty()) {
                this.findViewById<LinearLayout>(R.id.containerEmptyStateAddress)?.visibility =
                    View.GONE
                this.findViewById<RelativeLayout>(R.id.rlAddAddressContainer)?.visibility =
                    View.VISIBLE
                this.findViewById<RecyclerView>(R.id.rvMyAddress)?.visibility =
                    View.VISIBLE
                // Every favorite overwrites the previous one, so with favorites at positions 0 and
                // 2 the one at 2 wins. With none, selectedAddress keeps whatever it held before,
                // or stays unassigned.
                address.forEach {
                    if (it.favorite) {
                        selectedAddress = it
                    }
                }

            } else {
                this.findViewById<LinearLayout>(R.id.containerEmptyStateAddress)?.visibility =
                    View.VISIBLE
                this.findViewById<RelativeLayout>(R.id.rlAddAddressContainer)?.visibility =
                    View.GONE
                this.findViewById<RecyclerView>(R.id.rvMyAddress)?.visibility =
                    View.GONE
            }

            // The list is handed over even when empty, together with this activity as click
            // listener and the return flag.
            mAdapter.AddressAdapter(address, this@AddressActivity, returnAddress)

            // Layout manager and adapter are reassigned on every load, including reloads after a
            // save.
            this.findViewById<RecyclerView>(R.id.rvMyAddress)?.setHasFixedSize(true)
            this.findViewById<RecyclerView>(R.id.rvMyAddress)?.layoutManager =
                LinearLayoutManager(this)
            this.findViewById<RecyclerView>(R.id.rvMyAddress)?.adapter = mAdapter

            this.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE

        } catch (e: Exception) {
            // Rethrown so that cancelling uiScope in onDestroy does not reach the error snackbar
            // below.
            if (e is CancellationException) throw e
            this.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

            e.printStackTrace()
            Snackbar
                .make(
                    findViewById(android.R.id.content),
                    getString(R.string.transactionError),
                    Snackbar.LENGTH_SHORT
                )
                .show()
        }
    }

    // Options: 1 edits, 2 marks as favorite, 3 deletes the address
    override fun onAddressClick(address: AddressResponse, option: Int) {
        // Option values other than 1, 2 and 3 are ignored.
        when (option) {
            1 -> {
                val intent = Intent(this, AddAddressActivity::class.java)
                // The address travels as JSON under "address". The shared request code means a
                // successful edit also shows the saved message and reloads.
                intent.putExtra("address", Gson().toJson(address))
                intent.putExtra("action", "editAddress")
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivityForResult(intent, NEW_ADDRESS)
            }
            2 -> {
                // Launched in GlobalScope rather than uiScope, so onDestroy's cancel does not stop
                // it.
                GlobalScope.launch(Dispatchers.Main) {
                    setMainAddress(address)
                }
            }
            3 -> {
                confirmDelete(address)
            }
        }
    }

    /**
     * Sends the address id wrapped in the two request objects and removes the row only when the
     * server answers deleted exactly true. A null or false answer shows the unexpected-error
     * message. An exception is only printed, with no message to the user.
     */
    suspend fun deleteAddress(address: AddressResponse) {
        try {
            val dataAddressDeleteRequest = DataAddressDeleteRequest(
                AddressDeleteRequest(address.id)
            )

            val service =
                RetrofitClient.buildService(AdminServices::class.java, this@AddressActivity)
            val response = service.deleteAddress(dataAddressDeleteRequest).await()

            if (response.deleted != null && response.deleted == true) {
                mAdapter.deleteAddress(address)
                Snackbar
                    .make(
                        findViewById(android.R.id.content),
                        "Dirección borrada correctamente.",
                        Snackbar.LENGTH_SHORT
                    )
                    .show()

                // Visibility follows the adapter count after removal: deleting the only address
                // leaves 0 items and shows the empty state.
                if (mAdapter.itemCount > 0) {
                    this.findViewById<LinearLayout>(R.id.containerEmptyStateAddress)?.visibility =
                        View.GONE
                    this.findViewById<RecyclerView>(R.id.rvMyAddress)?.visibility =
                        View.VISIBLE
                    this.findViewById<RelativeLayout>(R.id.rlAddAddressContainer)?.visibility =
                        View.VISIBLE

                } else {
                    this.findViewById<LinearLayout>(R.id.containerEmptyStateAddress)?.visibility =
                        View.VISIBLE
                    this.findViewById<RecyclerView>(R.id.rvMyAddress)?.visibility =
                        View.GONE
                    this.findViewById<RelativeLayout>(R.id.rlAddAddressContainer)?.visibility =
                        View.GONE
                }

            } else {
                Snackbar
                    .make(
                        findViewById(android.R.id.content),
                        getString(R.string.unexpected_error),
                        Snackbar.LENGTH_SHORT
                    )
                    .show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Asks the server to make this address the favorite. On success it updates the adapter,
     * selectedAddress and the session's favorite zip code. A false updated flag changes nothing
     * and shows nothing; an exception shows the transaction error.
     */
    private suspend fun setMainAddress(address: AddressResponse) {
        // isFavorite is the inverse of the current flag. An address with favorite false gives
        // true, so the confirmation snackbar appears only when a non-favorite address is promoted.
        var isFavorite = true
        if (address.favorite)
            isFavorite = false

        try {
            val favoriteAddressRequest = FavoriteAddressRequest(address.id)
            val service =
                RetrofitClient.buildService(AdminServices::class.java, this)
            val result =
                service.setFavoriteAddress(FavoriteAddress(favoriteAddressRequest))
                    .await()

            if (result.updated) {
                mAdapter.setMainAddress(address)
                // Set even when the address was already the favorite, so the select button then
                // returns it.
                selectedAddress = address
                // Stores the new favorite's zip code in the session.
                session.setZipCodeFavorite(address.zip)

                if (isFavorite) {
                    Snackbar
                        .make(
                            findViewById(android.R.id.content),
                            getString(R.string.newFavoriteAddress),
                            Snackbar.LENGTH_SHORT
                        )
                        .show()
                }
            }
        } catch (e: Exception) {
            Snackbar
                .make(
                    findViewById(android.R.id.content),
                    getString(R.string.transactionError),
                    Snackbar.LENGTH_SHORT
                )
                .show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for NEW_ADDRESS counts; cancelled add/edit screens leave the
        // list untouched.
        if (resultCode == Activity.RESULT_OK && requestCode == NEW_ADDRESS) {
            Snackbar
                .make(
                    findViewById(android.R.id.content),
                    "Se ha guardado la dirección correctamente",
                    Snackbar.LENGTH_SHORT
                )
                .show()

            uiScope.launch {
                getInfo()
            }
        }
    }

    private fun selectAddress() {
        // Without an assigned address, the tap does nothing and the activity stays open.
        if (!::selectedAddress.isInitialized) return
        val returnIntent = Intent()

        val gson = Gson()
        // The caller receives the address as JSON under the "address" extra, with RESULT_OK.
        returnIntent.putExtra("address", gson.toJson(selectedAddress))

        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onDestroy() {
        // Cancelled before super so no getInfo load can still touch views afterwards.
        uiScope.cancel()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow finishes without calling setResult, so a caller waiting for an
        // address gets no data.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds a custom confirmation dialog naming the street and exterior number. Only the confirm
     * button starts deleteAddress; the other button just closes the dialog.
     */
    private fun confirmDelete(address: AddressResponse){
        val mBuilder = AlertDialog.Builder(this)
        val mView = layoutInflater.inflate(R.layout.dialog_confirm_basic, null)
        mBuilder.setView(mView)

        val tvActionName = mView.findViewById(R.id.tvAction) as TextView
        val tvMessage = mView.findViewById(R.id.tvQuestion) as TextView
        val btnSithDelete = mView.findViewById(R.id.btnSithDeleteDialog) as Button
        val btnNoDelete = mView.findViewById(R.id.btnNoDeleteDialog) as Button
        val dialog = mBuilder.create()

        btnSithDelete.setOnClickListener {
            // The dialog closes before the request starts, so the network wait happens without it
            // on screen.
            dialog.dismiss()
            GlobalScope.launch(Dispatchers.Main) {
                deleteAddress(address)
            }
        }

        btnNoDelete.setOnClickListener {
            dialog.dismiss()
        }

        tvActionName.text = "Eliminar dirección "
        tvMessage.text = "¿Deseas eliminar la dirección ${address.street} #${address.exteriorNumber} ?"

        dialog.show()
    }

}
