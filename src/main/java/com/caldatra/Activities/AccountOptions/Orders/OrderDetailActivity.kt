/*
 * Shows one order, identified by the folio string passed in the intent extras, fetched from the
 * admin service and laid out as folio, date, payment, totals, shipping, delivery address and a
 * product list. onCreate reads the folio before it launches getInfo on the main dispatcher, so the
 * coroutine sees an assigned value; getInfo suspends on the network call, then writes the views
 * from the response. A progress bar covers the request and is hidden on success, on a null
 * response and on an exception, and the last two cases end in the same snackbar. The tracking
 * button hands the same folio to OrderTrackingActivity.
 */
package com.caldatra.Activities.AccountOptions.Orders

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.caldatra.Adapters.ItemsOrderAdapter
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Network.AdminServices
import com.caldatra.Network.RetrofitClient
import com.caldatra.Utils.Session
import com.caldatra.Utils.Utilities
import com.caldatra.R
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.activity_order_detail.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class OrderDetailActivity : AppCompatActivity() {

    private val mAdapter = ItemsOrderAdapter()
    private val session = Session()
    private var mFirebaseAnalytics = AppFirebaseAnalytics()
    /**
     * Set in onCreate from the folio extra, or to the empty string when the extra is absent; it is
     * both the request key and the extra forwarded to tracking.
     */
    private lateinit var orderFolio: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_detail)
        setToolbar()

        session.init(this)

        //****************************** ANALYTICS ******************************//
        mFirebaseAnalytics.init(this, session.getAnalyticsId(), "Account_orderDetail")
        //****************************** ANALYTICS ******************************//

        orderFolio = intent.extras?.getString("folio") ?: ""
        // Running on Dispatchers.Main lets getInfo update views directly, while the await inside
        // suspends the coroutine without blocking the UI thread.
        GlobalScope.launch(Dispatchers.Main) {
            getInfo()
        }

        rlTrackingButton?.setOnClickListener {
            val openMap = Intent(this, OrderTrackingActivity::class.java)
            openMap.putExtra("folio", orderFolio)
            openMap.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(openMap)
        }

    }

    private suspend fun getInfo() {
        try {
            progressbar?.visibility = View.VISIBLE
            progressbar?.bringToFront()
            val requestService =
                RetrofitClient.buildService(AdminServices::class.java, this)
            val res = requestService.getOrderDetail(orderFolio)
            // await suspends until the response arrives; a failed call throws here and lands in
            // the catch block below.
            val result = res.await()

            progressbar?.visibility = View.GONE

            if (result != null) {
                // ixtetecCode is shown when present, otherwise the order number.
                tvOrderFolio?.text = if(result.ixtetecCode != null) result.ixtetecCode else result.order
                tvOrderDate?.text = Utilities().formatDateLetters(result.shoppingDate)
                tvPaymentMethod?.text = result.paymentMethod?.name
                tvPriceSaved?.text = Utilities().numberFormat(result.saved)
                tvCoupon?.text = Utilities().numberFormat(result.discount)
                tvTotalPrice?.text = Utilities().numberFormat(result.total)

                // Savings and coupon rows are hidden only when their value is exactly 0f; for
                // example, saved 0f with discount 15f hides the savings label and value but shows
                // the coupon pair.
                tvPriceSavedLabel?.visibility = if(result.saved == 0f) View.GONE else View.VISIBLE
                tvPriceSaved?.visibility = if(result.saved == 0f) View.GONE else View.VISIBLE
                tvCouponLabel?.visibility = if(result.discount == 0f) View.GONE else View.VISIBLE
                tvCoupon?.visibility = if(result.discount == 0f) View.GONE else View.VISIBLE

                // Free shipping shows only the method name; a cost such as 50f is appended in
                // parentheses after the name, formatted by numberFormat.
                if (result.shippingCost == 0f)
                    tvShippingMethod?.text = result.shippingMethod?.name ?: ""
                else
                    tvShippingMethod?.text = (result.shippingMethod?.name ?: "") +" (${Utilities().numberFormat(result.shippingCost)})"

                if (result.address != null) {
                    // Each part defaults to an empty string, so a missing field and an empty field
                    // are skipped alike in the assembly below.
                    val name = result.address?.name ?: ""
                    val street = result.address?.street ?: ""
                    val exteriorNumber = result.address?.exteriorNumber ?: ""
                    val interiorNumber = result.address?.interiorNumber ?: ""
                    val suburb = result.address?.locationName ?: ""
                    val locationType = result.address?.locationType ?: ""
                    val locality = result.address?.municipalityName ?: ""
                    val state = result.address?.stateName ?: ""
                    val cp = result.address?.zip ?: ""

                    // Each non-empty part adds itself with its own separator. Example: name Casa,
                    // street Centro, exterior 12, no interior, type Col., suburb Norte, locality
                    // León, state Gto and zip 37000 give the lines Casa / Centro #12 / Col. Norte
                    // / León, Gto / C.P 37000.
                    var address: String = ""
                    address += if (name.isEmpty()) "" else "$name\n"
                    address += if (street.isEmpty()) "" else street
                    // With an exterior number the line ends " #ext\n" or " #ext #int\n"; without
                    // one, an interior number alone ends the line " #int\n", and without either the
                    // street still ends its own line.
                    address += if (exteriorNumber.isEmpty()) (if (interiorNumber.isEmpty()) (if (street.isEmpty()) "" else "\n") else " #$interiorNumber\n") else if (interiorNumber.isEmpty()) " #$exteriorNumber\n" else " #$exteriorNumber #$interiorNumber\n"
                    address += if (locationType.isEmpty()) "" else "$locationType "
                    address += if (suburb.isEmpty()) "" else "$suburb\n"
                    address += if (locality.isEmpty()) "" else "$locality, "
                    address += if (state.isEmpty()) "" else "$state\n"
                    address += if (cp.isNotEmpty()) "C.P $cp" else ""

                    tvAddress?.text = address
                } else {
                    // Without an address, both the label and its text are hidden instead of
                    // showing an empty block.
                    tvAddressLabel?.visibility = View.GONE
                    tvAddress?.visibility = View.GONE
                }

                mAdapter.ItemsOrderAdapter(result.orderDetail)
                rvProducts?.setHasFixedSize(true)
                rvProducts?.layoutManager = LinearLayoutManager(this)
                rvProducts?.adapter = mAdapter

                // The scroll view is made visible only after every field and the product list are
                // filled.
                nestedScrollView?.visibility = View.VISIBLE
            } else {
                Snackbar.make(
                    findViewById(android.R.id.content),
                    getString(R.string.unexpected_error),
                    Snackbar.LENGTH_SHORT
                ).show()
            }
        } catch (e: Exception) {
            // The progress bar is hidden again here because the exception may come before the line
            // that hides it after await.
            progressbar?.visibility = View.GONE
            Snackbar.make(
                findViewById(android.R.id.content),
                getString(R.string.unexpected_error),
                Snackbar.LENGTH_SHORT
            ).show()
            e.printStackTrace()
        }
    }

    private fun setToolbar() {
        setSupportActionBar(findViewById(R.id.main_toolbar))
        if (supportActionBar != null) supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        if (supportActionBar != null) supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_back)
        if (supportActionBar != null) supportActionBar!!.title = "Detalle del pedido"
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

}
