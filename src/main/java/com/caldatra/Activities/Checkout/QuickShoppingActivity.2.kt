package com.caldatra.Activities.Checkout

import android.content.Intent
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixtetec.Interfaces.OnTaxDataClick
import com.caldatra.Activities.AccountOptions.Address.AddAddressActivity
import com.caldatra.Activities.AccountOptions.Cards.AddCardActivity
import com.caldatra.Activities.AccountOptions.Us.WebViewActivity
import com.caldatra.Network.CardResponse
import com.caldatra.Network.PaymentMethodsResponse
import com.caldatra.R
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class QuickShoppingActivity : AppCompatActivity(), OnMapReadyCallback, OnTaxDataClick {
    /**
     * These are request codes passed to startActivityForResult, and they must differ so that
     * results can be told apart.
     */
    private val NEW_ADDRESS: Int
    private val CREDIVALE: Int
    private val NEW_CARD: Int
    private val NETPAY: Int
    private val OPENPAY: Int
    private val PAYNET: Int

    private var userCards: List<CardResponse> = ArrayList()
    private var paymentMethod: List<PaymentMethodsResponse> = ArrayList()
    private var paymentMethodSelected: PaymentMethodsResponse? = null

    private var isCredit  = false

    private lateinit var cbDeliveryExpress: CheckBox

    /**
     * Binds the checkout views to their listeners: address, card and payment
     * method spinners, shipping options, Blue Points, coupon and navigation.
     */
    private fun configControls(){
        cbDeliveryExpress = findViewById(R.id.cbDeliveryExpress)
        findViewById<Button>(R.id.btnUploadCredivale)
            .setOnClickListener { showBottomSheetDialog() }


        findViewById<RelativeLayout>(R.id.rlDeliveryExpress)?.setOnClickListener {
            cbDeliveryExpress.isChecked = !cbDeliveryExpress.isChecked
            // A checked express box selects method 4, and unchecking it falls back to 1.
            shippingMethodSelected = if(cbDeliveryExpress.isChecked){
                4
            }
            else 1
            // GlobalScope is not tied to this activity's lifecycle, so the update can still run
            // after the activity finishes. Dispatchers.Main keeps its view work on the UI thread.
            GlobalScope.launch (Dispatchers.Main){
                deliveryExpressUpdate(this@QuickShoppingActivity)
            }
        }


        findViewById<Spinner>(R.id.spnAddress)?.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    try {
                        // The express box is unchecked before the refresh starts.
                        // shippingMethodSelected is not reset here and keeps its last value.
                        cbDeliveryExpress.isChecked = false
                        GlobalScope.launch(Dispatchers.Main) {
                            addressSelectedRefresh(this@QuickShoppingActivity, position)
                        }
                    }
                    catch (e: Exception){
                        e.printStackTrace()
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }

        findViewById<Spinner>(R.id.spnCardsUser)?.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    try {
                        // An empty list is skipped. A position past the end still throws, but the
                        // catch below only prints it.
                        if (userCards.size > 0) {
                            setSelectedCard(userCards[position])
                        }
                    }
                    catch (e: Exception){
                        e.printStackTrace()
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }

        findViewById<Spinner>(R.id.spnPaymentMethod)?.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    // The paymentMethod list must hold an entry for every spinner position. This
                    // listener has no catch, so an out-of-range position throws.
                    paymentMethodSelected = paymentMethod[position]
                    // isCredit is recomputed on every selection, so it turns false again when any
                    // other method is picked.
                    isCredit = paymentMethodSelected?.id == CREDIVALE

                    findViewById<LinearLayout>(R.id.llPaynetContainer)?.visibility =
                        if(paymentMethodSelected?.id == PAYNET) View.VISIBLE else View.GONE

                    findViewById<LinearLayout>(R.id.containerCrediVale)?.visibility =
                        if (paymentMethodSelected?.id == CREDIVALE) View.VISIBLE else View.GONE

                    findViewById<TextView>(R.id.tvPagoCredivale)?.visibility =
                        if(paymentMethodSelected?.id == CREDIVALE) View.VISIBLE else View.GONE

                    // The card container and the "new card" link share one rule: they are visible
                    // only for NETPAY or OPENPAY.
                    findViewById<LinearLayout>(R.id.llCardContainer)?.visibility =
                        if((paymentMethodSelected?.id == NETPAY) || (paymentMethodSelected?.id == OPENPAY)) View.VISIBLE else View.GONE

                    findViewById<TextView>(R.id.tvNewCard)?.visibility =
                        if((paymentMethodSelected?.id == NETPAY) || (paymentMethodSelected?.id == OPENPAY)) View.VISIBLE else View.GONE

                    //if is credit clear pb
                    if(isCredit){
                        clearBluePoints()
                    }

                    // The refresh is skipped only while firstEntry is true. Once any selection has
                    // run, firstEntry is false and every later selection refreshes.
                    if (!firstEntry)
                        GlobalScope.launch(Dispatchers.Main) {
                            paymentMethodRefresh(this@QuickShoppingActivity)
                        }
                    // The update runs on every selection, including the first one, for which the
                    // refresh above may be skipped.
                    GlobalScope.launch(Dispatchers.Main) {
                        paymentMethodUpdate(this@QuickShoppingActivity)
                    }
                    // This is cleared only after both coroutines are launched. They run later on
                    // the main thread, so they see firstEntry already false.
                    firstEntry = false
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }

        findViewById<TextView>(R.id.tvProductDetail)?.setOnClickListener{
            finish()
        }


        findViewById<RelativeLayout>(R.id.rlHomeDelivery)?.setOnClickListener{
            setShippingMethodSelected(1)
        }

        findViewById<RelativeLayout>(R.id.rlClickAndCollectContainer)?.setOnClickListener{
            setShippingMethodSelected(2)
        }
        // isChecked is read after the click has applied. Checked selects 3, otherwise 4.
        findViewById<RadioButton>(R.id.rbHomeDelivery)?.setOnClickListener{
            if(findViewById<RadioButton>(R.id.rbHomeDelivery).isChecked){
                setShippingMethodSelected(3)
            }
            else setShippingMethodSelected(4)
        }

        // Checked selects 5, otherwise 6.
        findViewById<RadioButton>(R.id.rbClickAndCollect)?.setOnClickListener{
            if(findViewById<RadioButton>(R.id.rbClickAndCollect).isChecked){
                setShippingMethodSelected(5)
            }
            else setShippingMethodSelected(6)
        }

        findViewById<Button>(R.id.btnSetBluePoints)?.setOnClickListener{
            // A value of 0.0 means no points are applied, so the button adds them. Any other value
            // makes it remove them.
            if(pointsToExchange == 0.0){
                validateBalanceBluePoints("add")
            }
            else {
                validateBalanceBluePoints("delete")
            }
        }



        findViewById<TextView>(R.id.tvMessageBluepointsConditions)?.setOnClickListener {
            val myIntent = Intent(
                this,
                WebViewActivity::class.java
            )
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            myIntent.putExtra("title", "Monedero Azul ®")
            myIntent.putExtra("url","https://www.rewards-wallet.example")
            this.startActivity(myIntent)
        }

        findViewById<TextView>(R.id.tvNewAddress)?.setOnClickListener {
            val myIntent = Intent(
                this,
                AddAddressActivity::class.java
            )
            myIntent.putExtra("action","newAddress")
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            this.startActivityForResult(myIntent, NEW_ADDRESS)
        }

        findViewById<TextView>(R.id.tvNewCard)?.setOnClickListener {
            val myIntent = Intent(
                this,
                AddCardActivity::class.java
            )
            // Any method other than NETPAY maps to "openPay". The link is only visible for NETPAY
            // or OPENPAY, so in practice only those two reach here.
            myIntent.putExtra("platform",if (paymentMethodSelected?.id == NETPAY) "netpay" else "openPay")
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            this.startActivityForResult(myIntent, NEW_CARD)
        }


        findViewById<Button>(R.id.btnValidateCredivale)?.setOnClickListener {
            GlobalScope.launch(Dispatchers.Main) {
                validateCredivale(this@QuickShoppingActivity)
            }
        }

        findViewById<Button>(R.id.btnSetCoupon)?.setOnClickListener {
            // An empty coupon passes true and any entered coupon passes false.
            setCoupon(coupon.isEmpty())
        }

        findViewById<Button>(R.id.btnConfirm)?.setOnClickListener{
            onConfirmClicked(it)
        }

        findViewById<TextInputEditText>(R.id.etFolioVale)?.setOnFocusChangeListener { view, b ->
            onFolioFocusChanged(view,b)
        }
    }

    private var shippingMethodSelected = 0
    private var coupon = ""
    private var pointsToExchange = 0.0
    private var firstEntry = false 
}
