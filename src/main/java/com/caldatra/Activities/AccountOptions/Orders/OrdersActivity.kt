/*
 * Shows the user's orders and lets them look up a purchase by folio to track it. onCreate sets up
 * the session and analytics, wires the buttons, then launches getInfo on the main dispatcher.
 * getInfo fetches the orders and switches the screen between a loading state, the list with its
 * tracking button, and an empty state. The tracking button opens a dialog that is built once and
 * reused; its send button calls verifyOrder, which opens the tracking screen when the folio is
 * valid. Row taps come back through OnOrderClick, and an OK result from TrackingActivity shows its
 * message and reloads the list.
 */
package com.caldatra.Activities.AccountOptions.Orders

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixtetec.Activities.AccountOptions.Orders.TrackingActivity
import com.caldatra.Activities.Components.StartActivity
import com.caldatra.Adapters.OrdersAdapter
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Interfaces.OnOrderClick
import com.caldatra.Network.AdminServices
import com.caldatra.Network.RetrofitClient
import com.caldatra.Network.UserOrderResponse
import com.caldatra.Network.VerifyOrderRequest
import com.caldatra.R
import com.caldatra.Utils.Session
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_orders.*
import kotlinx.android.synthetic.main.dialog_tracking.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class OrdersActivity : AppCompatActivity(), OnOrderClick {
    /**
     * Created on first use by showTrackingDialog and kept for reuse; the send handler dismisses it
     * once a folio is verified.
     */
    private var trackingDialog: AlertDialog? = null
    /**
     * Request code that ties the TrackingActivity launch in onTrackingClick to the check in
     * onActivityResult.
     */
    private val REQUEST_TRACKING = 200
    private lateinit var retrofitClient: AdminServices
    private val mAdapter = OrdersAdapter()
    private val session = Session()
    private var mFirebaseAnalytics = AppFirebaseAnalytics()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_orders)

        // Runs before the analytics init because that call reads getAnalyticsId from the session.
        session.init(this)

        mFirebaseAnalytics.init(this, session.getAnalyticsId(), "Account_MyOrders")

        setToolbar()
        configControls()

        // getInfo suspends on the network call, and launching on Dispatchers.Main lets it update
        // views directly after each await.
        GlobalScope.launch(Dispatchers.Main) {
            getInfo()
        }
    }

    private fun configControls() {
        btnGoShopping?.setOnClickListener {
            val i = Intent(this, StartActivity::class.java)
            i.putExtra("goShopping", true)
            // With CLEAR_TOP and the goShopping extra, an existing StartActivity in the task is
            // brought forward, and finish drops this screen.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(i)
            finish()
        }

        rlTrackingButton?.setOnClickListener {
            this.showTrackingDialog()
        }
    }

    private fun showTrackingDialog() {
        // The dialog and its listeners are built only once, and later taps show the same instance
        // again, so text typed in etFolio stays between openings.
        if (trackingDialog == null) {

            val builder = AlertDialog.Builder(this)
            val dialogLayout = layoutInflater.inflate(R.layout.dialog_tracking, null)
            builder.setView(dialogLayout)

            val btnSend = dialogLayout.btnSend
            val etFolio = dialogLayout.etFolio

            trackingDialog = builder.create()

            btnSend?.setOnClickListener {
                // Blank or whitespace-only input is rejected with a snackbar, and no request is
                // sent.
                val folio = etFolio?.text.toString().trim()

                if (folio.isEmpty())
                    Snackbar.make(dialogLayout, "Es necesario capturar el folio del pedido que desea rastrear", Snackbar.LENGTH_SHORT).show()
                else {
                    var success = false
                    // The dialog closes only when verifyOrder returns true; for an invalid folio
                    // or an error it stays open under the snackbar.
                    GlobalScope.launch(Dispatchers.Main) {
                        success = verifyOrder(dialogLayout, folio)
                        if (success) trackingDialog?.dismiss()
                    }
                }
            }
        }

        trackingDialog?.show()
    }

    private suspend fun getInfo() {

        // The service is rebuilt on each load and stored in the shared field, which verifyOrder
        // also assigns.
        retrofitClient = RetrofitClient.buildService(AdminServices::class.java, this)

        try {

            // Loading state: the spinner shows, and the list and tracking button stay hidden until
            // the response picks the final state.
            progressBar?.visibility = View.VISIBLE
            rlTrackingButton?.visibility = View.GONE
            rvMyOrders?.visibility = View.GONE

            val request = retrofitClient.getUserOrders()
            val response = request.await()

            // A null or empty list leads to the same empty state as a failed request, but without
            // the error snackbar.
            if (response != null && response.isNotEmpty()) {

                // Fills the adapter with this activity as the OnOrderClick listener, so row taps
                // call onOrderClick and onTrackingClick.
                mAdapter.OrdersAdapter(response, this)

                rvMyOrders?.setHasFixedSize(true)
                rvMyOrders?.layoutManager = LinearLayoutManager(this)
                rvMyOrders?.adapter = mAdapter

                progressBar?.visibility = View.GONE
                rvMyOrders?.visibility = View.VISIBLE
                rlTrackingButton?.visibility = View.VISIBLE
                llEmptyState?.visibility = View.GONE
            } else {
                progressBar?.visibility = View.GONE
                rvMyOrders?.visibility = View.GONE
                rlTrackingButton?.visibility = View.GONE
                llEmptyState?.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Snackbar.make(findViewById<View>(android.R.id.content), getString(R.string.transactionError), Snackbar.LENGTH_SHORT).show()

            progressBar?.visibility = View.GONE
            rvMyOrders?.visibility = View.GONE
            rlTrackingButton?.visibility = View.GONE
            llEmptyState?.visibility = View.VISIBLE
        }
    }

    /**
     * Returns true only after it has started the tracking screen for a valid folio. It returns
     * false for an invalid folio or any exception, and each case shows its own snackbar on the
     * given view.
     */
    suspend fun verifyOrder(view: View, folio: String): Boolean {
        retrofitClient = RetrofitClient.buildService(AdminServices::class.java, "")

        try {

            val request = retrofitClient.verifyOrder(VerifyOrderRequest(folio))
            val response = request.await()

            if (response.valid) {
                val i = Intent(this, OrderTrackingActivity::class.java)
                i.putExtra("folio", folio)
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(i)
                return true
            } else {
                Snackbar.make(view, "El folio de la compra no es válido", Snackbar.LENGTH_SHORT).show()
                return false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Snackbar.make(view, getString(R.string.transactionError), Snackbar.LENGTH_SHORT).show()
            return false
        }
    }

    private fun setToolbar() {

        setSupportActionBar(findViewById(R.id.main_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Mis compras"
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
    }

    override fun onOrderClick(order: UserOrderResponse) {
        val i = Intent(this, OrderDetailActivity::class.java)
        // The whole order goes along as a JSON string made by Gson, with its order field as the
        // folio.
        i.putExtra("order", Gson().toJson(order))
        i.putExtra("folio", order.order)
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        startActivity(i)
    }

    override fun onTrackingClick(order: UserOrderResponse) {
        val i = Intent(this, TrackingActivity::class.java)
        i.putExtra("folio", order.order)
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Started for a result under REQUEST_TRACKING so that onActivityResult can respond when
        // tracking returns.
        startActivityForResult(i, REQUEST_TRACKING)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * The toolbar's up arrow closes this screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                this.finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only an OK result for the tracking request is handled; any other result leaves the list
        // as it is.
        if (resultCode == RESULT_OK && requestCode == REQUEST_TRACKING) {
            // A missing message extra becomes an empty string, and then no snackbar is shown.
            val message: String = data?.getStringExtra("message") ?: ""
            if (message.isNotEmpty()) Snackbar.make(
                findViewById<View>(android.R.id.content),
                message,
                Snackbar.LENGTH_SHORT
            ).show()

            // Reloads the orders, which passes through the loading state again.
            GlobalScope.launch(Dispatchers.Main) { getInfo() }
        }
    }
}
