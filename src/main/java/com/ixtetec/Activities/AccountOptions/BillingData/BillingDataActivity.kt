/*
 * Shows the user's tax records in a list and lets them add or edit one in TaxDataActivity, or
 * delete one after a confirmation dialog. getInfo fetches the records from AdminServices and
 * switches between the list and an empty-state container. It runs on creation, after any OK result
 * from TaxDataActivity, and after a confirmed delete. Row actions come back from the adapter
 * through onTaxDataClick: option 1 opens editing and option 2 asks for delete confirmation.
 */
package com.ixtetec.Activities.AccountOptions.BillingData

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixtetec.Adapters.TaxDataAdapter
import com.ixtetec.Interfaces.OnTaxDataClick
import com.caldatra.Network.AddressDeleteRequest
import com.caldatra.Network.AdminServices
import com.caldatra.Network.RetrofitClient
import com.caldatra.Network.TaxData
import com.caldatra.Network.TaxDataDeleteRequest
import com.caldatra.R
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_billing_data.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class BillingDataActivity : AppCompatActivity(), OnTaxDataClick {
    /**
     * These are request codes for startActivityForResult. onActivityResult never checks them, so a
     * new record and an edited record lead to the same reload.
     */
    private val NEW_DATA   = 100
    private val EDIT_DATA  = 101
    /**
     * A single adapter instance is kept for the activity's lifetime. Each reload refills it
     * through its TaxDataAdapter call and attaches it to the list again.
     */
    private val mAdapter = TaxDataAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_billing_data)
        setToolbar()

        btnAddTaxData.setOnClickListener {
            var myIntent = Intent(this, TaxDataActivity::class.java)
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            myIntent.putExtra("action", "newData")
            startActivityForResult(myIntent, NEW_DATA)
        }

        // The secondary button starts the same new-record flow as the main button.
        btnAddTaxDataSecondary.setOnClickListener {
            var myIntent = Intent(this, TaxDataActivity::class.java)
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            myIntent.putExtra("action", "newData")
            startActivityForResult(myIntent, NEW_DATA)
        }

        // getInfo suspends while it awaits the network call. Launching it on Dispatchers.Main lets
        // it update views both before and after the await without switching threads.
        GlobalScope.launch (Dispatchers.Main){
            getInfo()
        }
    }

    private fun setToolbar() {
        val toolbar = this.main_toolbar as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        supportActionBar?.title = "Datos fiscales"
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val currentId = item.itemId

        return if (currentId == android.R.id.home) {
            finish()
            true
        }else{
            super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any OK result from TaxDataActivity shows the same saved message and then reloads the
        // list. Cancelled results change nothing.
        if (resultCode == Activity.RESULT_OK)  {
            Snackbar.make(findViewById(android.R.id.content), "Se han guardado tus datos fiscales correctamente.", Snackbar.LENGTH_SHORT).show()
            GlobalScope.launch ( Dispatchers.Main){
                getInfo()
            }
        }
    }

    suspend fun getInfo() {

        try {
            // The spinner stays visible until the success path or the catch block hides it.
            progressBar?.visibility = View.VISIBLE
            progressBar?.bringToFront()

            val requestInfo = RetrofitClient.buildService(AdminServices::class.java, this)
                .getTaxDataInfo()

            val response = requestInfo.await()

            // A null response and an empty bills list both show the empty state. For example, zero
            // bills makes the empty container visible and hides the list and its container.
            if(response != null && response.bills.isNotEmpty()) {
                containerEmptyStateTaxData?.visibility = View.GONE
                rlDataContainer?.visibility = View.VISIBLE
                rvTaxData?.visibility = View.VISIBLE


                // The adapter receives the records, the "account" string, and this activity as the
                // click listener, so row actions come back to onTaxDataClick.
                mAdapter.TaxDataAdapter(response.bills, "account", this)
                rvTaxData?.setHasFixedSize(true)
                rvTaxData?.layoutManager = LinearLayoutManager(this)
                rvTaxData?.adapter = mAdapter

            }else{
                containerEmptyStateTaxData?.visibility = View.VISIBLE
                rlDataContainer?.visibility = View.GONE
                rvTaxData?.visibility = View.GONE

            }

            progressBar?.visibility = View.GONE
        } catch (e: Exception) {
            progressBar?.visibility = View.GONE
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
        }

    }

    override fun onTaxDataClick(taxData: TaxData, option:Int) {

        // Option values other than 1 and 2 are ignored.
        when (option) {
            1 -> {
                val myIntent = Intent(this, TaxDataActivity::class.java)
                // The record is serialized to a JSON string with Gson so it can travel as a String
                // extra, together with the "editData" action.
                myIntent.putExtra("taxData", Gson().toJson(taxData))
                myIntent.putExtra("action", "editData")
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivityForResult(myIntent, EDIT_DATA)
            }
            2 -> {
                confirmDelete(taxData)
            }
        }
    }

    private fun confirmDelete(taxData: TaxData){
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        val viewDel =  layoutInflater.inflate(R.layout.dialog_confirm_basic, null)

        builder.setView(viewDel)
        val tvAction = viewDel.findViewById<TextView>(R.id.tvAction)
        val tvQuestion = viewDel.findViewById<TextView>(R.id.tvQuestion)
        val btnConfirm = viewDel.findViewById<Button>(R.id.btnAccept)
        val btnClose = viewDel.findViewById<Button>(R.id.btnCancel)

        // The dialog is created before the listeners are set, so both button listeners can dismiss
        // it by reference.
        val dialog = builder.create()

        btnConfirm?.setOnClickListener{

            // The dialog is dismissed first, and the delete then runs in a new coroutine on the
            // main dispatcher.
            dialog?.dismiss()
            GlobalScope.launch (Dispatchers.Main){
                deleteTaxData(taxData)
            }
        }

        btnClose?.setOnClickListener{
            dialog?.dismiss()
        }

        tvAction?.text = "Eliminar datos fiscales "
        tvQuestion?.text = "¿Deseas eliminar los datos fiscales con RFC ${taxData.rfc} ?"

        dialog?.show()
    }

    suspend fun deleteTaxData(taxData: TaxData){
        try{
            // The delete request wraps both the record id and its addressId.
            val requestInfo = RetrofitClient.buildService(AdminServices::class.java, this)
                .deleteTaxDataInfo(TaxDataDeleteRequest(AddressDeleteRequest(taxData.id, taxData.addressId)))

            val response = requestInfo.await()

            // deleted is compared with true, so both null and false are reported as an error.
            if(response.deleted == true){
                Snackbar.make(findViewById(android.R.id.content), "Datos fiscales  borrados correctamente.", Snackbar.LENGTH_SHORT).show()
                // After a successful delete, the list is reloaded in a new coroutine so the
                // removed record disappears.
                GlobalScope.launch (Dispatchers.Main){
                    getInfo()
                }
            }else{
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
            }

        } catch (e: Exception) {
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }
}
