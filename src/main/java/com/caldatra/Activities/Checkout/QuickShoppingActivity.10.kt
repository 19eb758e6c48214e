package com.caldatra.Activities.Checkout

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixtetec.Activities.AccountOptions.BillingData.TaxDataActivity
import com.ixtetec.Activities.ConfirmShopping.ConfirmAddressMap
import com.ixtetec.Adapters.TaxDataAdapter
import com.ixtetec.Interfaces.OnTaxDataClick
import com.caldatra.R
import com.caldatra.Activities.OnBoarding.CheckYourCellphoneActivity
import com.caldatra.Network.AddressResponse
import com.caldatra.Network.AdminServices
import com.caldatra.Network.RetrofitClient
import com.caldatra.Network.TaxData
import com.caldatra.Network.TaxDataResponse
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class QuickShoppingActivity : AppCompatActivity(), OnMapReadyCallback, OnTaxDataClick {

    private var addressSelected: AddressResponse? = null
    var taxDataSelected: TaxData? = null
    val taxDataAdapter = TaxDataAdapter()
    private var CHECK_CELLPHONE = 2
    private val HOME_DELIVERY = 1
    private var shippingMethodSelected = 1

    private val NEW_TAX_DATA = 3

    // Shows the tax data selection dialog, or opens the new tax data form when the user has none
    suspend fun continueBilling() {
        try {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressBar)?.bringToFront()
            val response: TaxDataResponse? =
                RetrofitClient.buildService(AdminServices::class.java, this).getTaxDataInfo().await()
            // A null response and an empty bills list both count as having no tax data, so either
            // one goes straight to the new tax data form.
            if (!response?.bills.isNullOrEmpty()) {
                // The check above rules out a null response, so the forced unwrap cannot throw
                // here.
                taxDataAdapter.TaxDataAdapter(response!!.bills, "shopping", this)
                val builder = AlertDialog.Builder(this)
                val view = layoutInflater.inflate(R.layout.dialog_select_taxdata, null)
                builder.setView(view)
                val btnCancel = view.findViewById<View>(2131296391) as Button
                val btnContinue = view.findViewById<View>(2131296370) as Button
                val rvTaxDataUser = view.findViewById<View>(R.id.rvTaxtDataUser) as RecyclerView
                val spnCFDI = view.findViewById<View>(R.id.spnCFDI) as Spinner
                val tvLinkAddTaxData = view.findViewById<View>(R.id.tvLinkAddTaxData) as TextView
                spnCFDI.onItemSelectedListener = SpinnerCFDIOnItemSelectedListener()
                rvTaxDataUser.setHasFixedSize(true)
                rvTaxDataUser.layoutManager = LinearLayoutManager(this)
                rvTaxDataUser.adapter = taxDataAdapter
                // The dialog is declared before the listeners are attached so that each button can
                // dismiss it.
                var billingDialog: AlertDialog? = null
                billingDialog = builder.create()
                btnContinue.setOnClickListener {
                    // Continue is only accepted after a row was picked through onTaxDataClick with
                    // option 3.
                    if (taxDataSelected != null) {
                        continueShopping()
                        billingDialog?.dismiss()
                    } else {
                        Snackbar.make(
                            findViewById(android.R.id.content),
                            "Debe seleccionar datos para la facturación",
                            Snackbar.LENGTH_SHORT
                        ).show()
                    }
                }
                tvLinkAddTaxData.setOnClickListener {
                    val intent = Intent(this, TaxDataActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.putExtra("action", "newData")
                    // The new entry comes back under NEW_TAX_DATA, and the dialog is dismissed so
                    // it is not still open on return.
                    startActivityForResult(intent, NEW_TAX_DATA)
                    billingDialog?.dismiss()
                }
                btnCancel.setOnClickListener {
                    billingDialog?.dismiss()
                }
                billingDialog?.show()

                val cfdiDescriptions = ArrayList<String>()
                for (cfdi in response.usoCFDI) {
                    cfdiDescriptions.add(cfdi.description)
                }
                // The spinner entries are built in the same order as this list, so a spinner
                // position is also an index into it.
                usoCFDIList = response.usoCFDI
                val adapter = ArrayAdapter(
                    applicationContext,
                    android.R.layout.simple_spinner_item,
                    cfdiDescriptions
                )
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                spnCFDI.adapter = adapter
                // The first entry is set by hand so a value exists even before the spinner reports
                // a selection. With an empty list, usoCFDISelected keeps its previous value.
                if (!response.usoCFDI.isNullOrEmpty()) {
                    usoCFDISelected = usoCFDIList[0]
                    spnCFDI.setSelection(0)
                }
            } else {
                val intent = Intent(this, TaxDataActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtra("action", "newData")
                startActivityForResult(intent, NEW_TAX_DATA)
            }
            // The progress bar is hidden on both paths, and in the catch block as well. A failed
            // request only logs the error, so the user stays on this screen with no dialog.
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        } catch (e: Exception) {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            e.printStackTrace()
        }
    }

    private fun continueShopping() {
        // Verificar telefono
        GlobalScope.launch(Dispatchers.Main) {
            if (checkCellphone()) {
                // Method 3 finishes the purchase directly, without any address step.
                if (shippingMethodSelected == 3) {
                    finishShopping()
                } else if (addressSelected == null) {
                    val intent = Intent(this@QuickShoppingActivity, ConfirmAddressMap::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.putExtra("address", Gson().toJson(addressSelected))
                    intent.putExtra("mapType", "CONFIRM_ADDRESS")
                    intent.putExtra("street", addressSelected?.street)
                    intent.putExtra("exteriorNumber", addressSelected?.exteriorNumber)
                    intent.putExtra("location", addressSelected?.location)
                    intent.putExtra("zip", addressSelected?.zip)
                    intent.putExtra("municipality", addressSelected?.municipality)
                    intent.putExtra("state", addressSelected?.state)
                    startActivityForResult(intent, HOME_DELIVERY)
                } else {
                    finishShopping()
                }
            }else{
                // Verificar numero de telefono
                val intent =
                    Intent(this@QuickShoppingActivity, CheckYourCellphoneActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // The phone check reports back under CHECK_CELLPHONE.
                startActivityForResult(intent, CHECK_CELLPHONE)
            }

        }
    }

    override fun onTaxDataClick(taxData: TaxData, option: Int) {
        // Only option 3 selects tax data here. Any other option is ignored.
        when(option){
            3 -> {
                taxDataAdapter.setSelected(taxData)
                taxDataSelected = taxData
            }
        }
    }


    /**
     * Each selection writes into the outer activity's fields. Position 0 maps to usoCFDIList[0].
     */
    inner class SpinnerCFDIOnItemSelectedListener : Activity(), AdapterView.OnItemSelectedListener {
        override fun onItemSelected(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            usoCFDISelected = usoCFDIList[position]
        }

        override fun onNothingSelected(arg0: AdapterView<*>?) {}
    }


}
