package com.caldatra.Activities.Checkout

import android.graphics.Bitmap
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.ixtetec.Interfaces.OnTaxDataClick
import com.caldatra.Network.AddressResponse
import com.caldatra.Network.BranchStockResponse
import com.caldatra.Network.CheckoutResponse
import com.caldatra.Network.PaymentMethodsResponse
import com.caldatra.Network.ZonesStores
import com.caldatra.R
import com.caldatra.Utils.Utilities
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import mx.openpay.android.Openpay

class QuickShoppingActivity : AppCompatActivity(), OnMapReadyCallback, OnTaxDataClick {

    private var deviceIDOpenPay: String? = null
    var addressSelected: AddressResponse? = null
    var storeSelected: ZonesStores? = null
    private var paymentMethodSelected: PaymentMethodsResponse? = null
    /**
     * Shipping method code: 0 means none chosen yet, 3 is click-and-collect, and any other value
     * is treated as delivery to an address.
     */
    private var shippingMethodSelected: Int = 0
    private var pointsToExchange: Double = 0.0
    private var coupon: String? = null

    lateinit var stateList :ArrayList<BranchStockResponse>
    private lateinit var paymentMethod: List<PaymentMethodsResponse>

    private lateinit var checkout: CheckoutResponse

    private var credivaleBitmap: Bitmap? = null
    private var isValeFisico = false

    private lateinit var openpay: Openpay

    /**
     * Payment method ids, compared against paymentMethodSelected.id.
     */
    private val CREDIVALE = 2
    private val NETPAY = 1

    /**
     * The confirm button is disabled first so it can't be tapped twice. Every early return
     * re-enables it so the user can correct the input and retry.
     */
    private fun onConfirmClick(view: View) {
        findViewById<Button>(R.id.btnConfirm)?.isEnabled = false
        when (shippingMethodSelected) {
            0 -> {
                findViewById<Button>(R.id.btnConfirm)?.isEnabled = true
                Snackbar.make(
                    findViewById(android.R.id.content),
                    "Debes seleccionar un método de entrega de tu producto",
                    Snackbar.LENGTH_SHORT
                ).show()
                return
            }
            // Click-and-collect needs a store, while every other shipping method needs an address.
            3 -> {
                if (storeSelected == null) {
                    findViewById<Button>(R.id.btnConfirm)?.isEnabled = true
                    Snackbar.make(
                        findViewById(android.R.id.content),
                        "Debes seleccionar una tienda para recoger el producto",
                        Snackbar.LENGTH_SHORT
                    ).show()
                    return
                }
            }
            else -> {
                if (addressSelected == null) {
                    findViewById<Button>(R.id.btnConfirm)?.isEnabled = true
                    Snackbar.make(
                        findViewById(android.R.id.content),
                        "Es necesario ingresar un domicilio",
                        Snackbar.LENGTH_SHORT
                    ).show()
                    return
                }
            }
        }
        // A null payment method matches neither branch, so it skips all payment checks.
        when (paymentMethodSelected?.id) {
            CREDIVALE -> {
                val folio = findViewById<TextInputEditText>(R.id.etFolioVale)?.text.toString().trim()
                val amount = findViewById<TextInputEditText>(R.id.etAmountVale)?.text.toString().trim()
                // The folio must be non-empty and the amount must pass isNumber. Both are trimmed
                // first, so blank input counts as empty.
                if (folio.isEmpty() || !Utilities().isNumber(amount)) {
                    findViewById<Button>(R.id.btnConfirm)?.isEnabled = true
                    Snackbar.make(
                        findViewById(android.R.id.content),
                        "Debes ingresar los datos del CrediVale ®",
                        Snackbar.LENGTH_SHORT
                    ).show()
                    return
                }
                val folioINE = findViewById<TextInputEditText>(R.id.etFolioINE)?.text.toString().trim()
                if (folioINE.isEmpty()) {
                    findViewById<Button>(R.id.btnConfirm)?.isEnabled = true
                    Snackbar.make(
                        findViewById(android.R.id.content),
                        "Debes ingresar los últimos 4 dígitos del folio de tu credencial",
                        Snackbar.LENGTH_SHORT
                    ).show()
                    return
                }
                // This is recomputed from the folio here, so the result does not depend on the
                // focus-change listener having fired.
                isValeFisico = !Utilities()
                    .isCredivaleElectronico(findViewById<TextInputEditText>(R.id.etFolioVale).text.toString().trim())

                // Only a physical vale needs a captured image. An electronic one goes through
                // without it.
                if (isValeFisico) {
                    if (credivaleBitmap == null) {
                        findViewById<Button>(R.id.btnConfirm)?.isEnabled = true
                        Snackbar.make(findViewById(android.R.id.content), "Es necesario capturar imagen de Credivale", Snackbar.LENGTH_SHORT).show()
                        return
                    }
                }
            }
            NETPAY -> {
                if (getSelectedCard() == null) {
                    findViewById<Button>(R.id.btnConfirm)?.isEnabled = true
                    Snackbar.make(findViewById(android.R.id.content), "Es necesario ingresar una tarjeta", Snackbar.LENGTH_SHORT).show()
                    return
                }
            }
        }
        // Id 2 is CREDIVALE, so CrediVale continues directly and every other method requests a
        // bill first.
        if (paymentMethodSelected?.id == 2) continueShopping() else requestBill()
    }

    private fun onCredivaleFocusChanged(view: View, hasFocus: Boolean) {
        if (!hasFocus) {
            validateCredivaleType()
        }
    }

    /**
     * Electronic folios hide the physical-vale capture section, and any other folio shows it.
     */
    private fun validateCredivaleType() {
        if (Utilities().isCredivaleElectronico(findViewById<TextInputEditText>(R.id.etFolioVale).text.toString().trim())) {
            isValeFisico = false
            findViewById<LinearLayout>(R.id.containerCrediValeFisico).visibility = View.GONE
        } else {
            isValeFisico = true
            findViewById<LinearLayout>(R.id.containerCrediValeFisico).visibility = View.VISIBLE
        }
    }

    private fun getDeviceID() {
        try {
            val deviceCollector = openpay.deviceCollectorDefaultImpl
            val nameSession = deviceCollector.setup(this@QuickShoppingActivity)

            // A null or empty session name keeps the previous deviceIDOpenPay. A thrown exception
            // also leaves it unchanged.
            if (!nameSession.isNullOrEmpty()) {
                deviceIDOpenPay = nameSession
            }

        }catch (e: Exception){
            e.printStackTrace()
        }

    }

    private fun setToolbar(){
        setSupportActionBar(findViewById<Toolbar>(R.id.main_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        supportActionBar?.title = "Confirmar compra"
    }

    @DelicateCoroutinesApi
    private fun setCoupon(edit: Boolean) {
        // Removing the coupon stores an empty string, not null, and unlocks the field for a new
        // code.
        if (!edit) {
            coupon = ""
            findViewById<Button>(R.id.btnSetCoupon)?.text = "Aplicar"
            findViewById<EditText>(R.id.tvCoupon)?.isEnabled = true
            findViewById<EditText>(R.id.tvCoupon)?.setText("")
        } else if (edit) {
            val temp = findViewById<EditText>(R.id.tvCoupon).text.toString().trim()
            // Empty input returns before the checkout refresh, so the totals stay as they were.
            if (temp.isEmpty()) {
                Snackbar.make(findViewById(android.R.id.content), "Debes ingresar el código del cupón", Snackbar.LENGTH_SHORT).show()
                return
            }
            coupon = temp
            findViewById<Button>(R.id.btnSetCoupon)?.text = "Quitar"
            findViewById<EditText>(R.id.tvCoupon)?.isEnabled = false
        }
        // Both applying and removing the coupon reload the checkout so the totals reflect the
        // change.
        GlobalScope.launch(Dispatchers.Main) {
            getCheckoutInfo()
        }
    }

    @DelicateCoroutinesApi
    private fun clearBluePoints() {
        // Resetting to 0.0 and reloading the checkout removes the points discount from the totals.
        pointsToExchange = 0.0
        findViewById<Button>(R.id.btnSetBluePoints)?.text = "Aplicar"
        findViewById<EditText>(R.id.etBluePointsExchange)?.setText("")
        findViewById<EditText>(R.id.etBluePointsExchange)?.isEnabled = true
        GlobalScope.launch(Dispatchers.Main) {
            getCheckoutInfo()
        }
    }

    private fun selectClickCollect() {
        findViewById<RadioButton>(R.id.rbClickAndCollect)?.isChecked = true
        findViewById<RadioButton>(R.id.rbHomeDelivery)?.isChecked = false

        findViewById<RelativeLayout>(R.id.rlClickAndCollectContainer)?.visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llExpressDeliveryContainer)?.visibility = View.GONE
        findViewById<LinearLayout>(R.id.llSelectAddressContainer)?.visibility = View.GONE

        // This is set before validateRestricted so the restricted check sees click-and-collect and
        // leaves the payment spinner enabled.
        shippingMethodSelected = 3
        validateRestricted()

        // Stock is fetched only when stateList is empty, so a loaded list is reused on later
        // selections.
        if(stateList.isEmpty()) {
            GlobalScope.launch(Dispatchers.Main) {
                getStock()
            }
        }
    }

    /**
     * This only acts when the first cart product is restricted. Any exception, such as checkout
     * not yet loaded or an empty product list, is printed and ignored.
     */
    private fun validateRestricted() {
        try {

            if (checkout.cart!!.products[0].restricted) {
                findViewById<LinearLayout>(R.id.containerCrediVale)?.visibility = if (paymentMethodSelected?.id == 2) View.VISIBLE else View.GONE

                // With shipping method 1, restricted products force CrediVale, and the spinner is
                // moved to its position and locked.
                if (shippingMethodSelected == 1) {
                    var position = 0
                    for (method in paymentMethod) {
                        if (method.id == CREDIVALE) {
                            paymentMethodSelected = method
                            break
                        }
                        position++
                    }
                    findViewById<Spinner>(R.id.spnPaymentMethod)?.isEnabled = false
                    findViewById<Spinner>(R.id.spnPaymentMethod)?.setSelection(position)
                } else {
                    findViewById<Spinner>(R.id.spnPaymentMethod)?.isEnabled = true
                }
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }
}
