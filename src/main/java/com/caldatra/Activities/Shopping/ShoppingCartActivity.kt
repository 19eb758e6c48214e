/*
 * Shows the user's cart as returned by the server, lets them change quantities, delete items or
 * open a product, and starts checkout. onCreate reads the payment extras and may go straight to
 * checkout or login; it then launches getInfo on the main coroutine dispatcher to fill the list
 * and totals, or to show the empty state. Item taps come back through onItemShoppingCartClick,
 * which calls updateShoppingCart; a confirmed change reloads through getInfo. The updated and
 * updateItem fields pass state from a quantity change to the next reload so it can pick the right
 * analytics event. Results from login and checkout arrive in onActivityResult, which either
 * continues checkout or opens a thank-you page chosen by payment way.
 */
package com.caldatra.Activities.Shopping

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager

import com.ixtetec.Activities.Products.ProductDetailActivity
import com.caldatra.R
import com.caldatra.Activities.Components.StartActivity
import com.caldatra.Activities.ConfirmShopping.StepAddressActivity
import com.caldatra.Activities.OnBoarding.LoginActivity
import com.caldatra.Activities.Shopping.ThankYouPages.TYPBankActivity
import com.caldatra.Activities.Shopping.ThankYouPages.TYPCrediValeActivity
import com.caldatra.Activities.Shopping.ThankYouPages.TYPOxxoActivity
import com.caldatra.Adapters.ShoppingCartAdapter
import com.caldatra.Clases.ItemShoppingCart
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Interfaces.OnItemShoppingCartClick
import com.caldatra.Network.AdminServices
import com.caldatra.Network.DataNewItemCart
import com.caldatra.Network.NewItemCartRequest
import com.caldatra.Network.ProductsCart
import com.caldatra.Network.RetrofitClient
import com.caldatra.Network.ShoppingCartResponse
import com.caldatra.Utils.Session
import com.caldatra.Utils.ShoppingCart
import com.caldatra.Utils.Utilities
import com.google.android.material.snackbar.Snackbar

import kotlinx.android.synthetic.main.activity_shopping_cart.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject

class ShoppingCartActivity : AppCompatActivity(), OnItemShoppingCartClick {

    /**
     * Request codes that let onActivityResult tell a returning login screen from a returning
     * checkout flow.
     */
    private val REQUEST_SHOPPING = 301
    private val REQUEST_LOGIN = 302
    private val session = Session()
    /**
     * Local cart store: opened in onCreate and closed in onDestroy, and updateShoppingCart removes
     * a deleted item from it.
     */
    private val shoppingCart = ShoppingCart()

    /**
     * Both values come from the launching intent and are passed unchanged to StepAddressActivity
     * by startCheckout.
     */
    private var paymentMethodId = 0
    private var paymentMethodSelected = false

    private val mAdapter = ShoppingCartAdapter()
    private var mFirebaseAnalytics = AppFirebaseAnalytics()
    private var itemList: List<ItemShoppingCart> = ArrayList()
    /**
     * Assigned only when getInfo receives a non-null response; option 3 of the click handler reads
     * it for analytics, so it must be loaded before a delete.
     */
    lateinit var shoppingCartResponse: ShoppingCartResponse
    /**
     * Set by a quantity change so that the next getInfo logs an update event for updateItem
     * instead of a view event; both are reset after logging or when the update fails.
     */
    var updated = false
    var updateItem = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shopping_cart)
        setToolbar()

        session.init(this)
        shoppingCart.init(this)

        itemList = shoppingCart.getShoppingCart()

        rvShoppingCart?.visibility = View.VISIBLE
        // Needs an intent with extras; when a key is absent, getBoolean gives false and getInt
        // gives 0.
        paymentMethodSelected = intent.extras!!.getBoolean("paymentMethodSelected")
        paymentMethodId = intent.extras!!.getInt("paymentMethodId")
        // With a payment method already chosen, cart review is skipped: an active session goes to
        // checkout, otherwise login runs first and a RESULT_OK from it resumes checkout in
        // onActivityResult.
        if (paymentMethodSelected) {
            if (session.getIsActive()) {
                startCheckout()
            } else {
                val intent = Intent(this, LoginActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivityForResult(intent, REQUEST_LOGIN)
            }
        }

        btnGoShopping?.setOnClickListener {
            // Both buttons are disabled to block repeat taps while the next screen opens; onResume
            // and onActivityResult enable them again.
            nextStep?.isEnabled = false
            btnGoShopping?.isEnabled = false
            val intent = Intent(this, StartActivity::class.java)
            intent.putExtra("goShopping", true)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            finish()
        }

        nextStep?.setOnClickListener {
            if (session.getIsActive()) {
                nextStep?.isEnabled = false
                btnGoShopping?.isEnabled = false
                startCheckout()
            } else {
                val intent = Intent(this, LoginActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivityForResult(intent, REQUEST_LOGIN)
            }
        }

        // Runs on the main dispatcher because getInfo touches views directly after the network
        // call resumes.
        GlobalScope.launch(Dispatchers.Main) {
            getInfo()
        }
    }

    /**
     * Any exception from the request or from filling the views hides the progress bar and shows an
     * indefinite snackbar whose action runs getInfo again in a new coroutine.
     */
    suspend fun getInfo() {
        try {
            progressBar?.visibility = View.VISIBLE
            progressBar?.bringToFront()
            val service = RetrofitClient.buildService(AdminServices::class.java, this)
            // await suspends this coroutine until the call finishes; errors arrive as exceptions
            // handled by the catch below.
            val call2 = service.getShoppingCart().await()
            if (call2 != null) {
                shoppingCartResponse = call2
                // The flag chooses between the update and view analytics events and is cleared so
                // later reloads log plain views.
                if (updated) {
                    mFirebaseAnalytics.eventUpdateShoppingCart(this, shoppingCartResponse, updateItem)
                    updated = false
                    updateItem = ""
                } else {
                    mFirebaseAnalytics.eventViewShoppingCart(this, shoppingCartResponse)
                }
                // A null or empty product list falls to the empty state, as a null response does.
                if (!call2.products.isNullOrEmpty()) {
                    val list = ArrayList<ProductsCart>()
                    for (i in call2.products) {
                        list.add(i)
                    }
                    // The adapter gets a fresh copy of the products and this activity as its click
                    // listener.
                    mAdapter.ShoppingCartAdapter(list, this)
                    rvShoppingCart.setHasFixedSize(true)
                    rvShoppingCart.layoutManager = LinearLayoutManager(this)
                    rvShoppingCart.adapter = mAdapter
                    // The subtotal is converted to Float before Utilities().numberFormat formats
                    // it for the total label.
                    val ammount = Utilities().numberFormat(call2.subtotal.toFloat())
                    tvTotalAmmount.text = ammount
                    // The item count label joins a regular black prefix with the count in bold.
                    val subtText = TextUtils.concat(
                            Utilities().generateSpannableBlack(this, "Total de productos: "),
                            Utilities().generateSpannableBlackBold(this, call2.totalProducts)
                    )
                    tvTotalItems.text = subtText
                    rlSubtotalContainer?.visibility = View.VISIBLE
                    tvPayLegend?.visibility = View.VISIBLE
                    containerActions?.visibility = View.VISIBLE
                } else {
                    showEmptyState()
                }
            } else {
                showEmptyState()
            }
            progressBar?.visibility = View.GONE
        } catch (e: Exception) {
            progressBar?.visibility = View.GONE
            e.printStackTrace()
            Snackbar.make(findViewById(android.R.id.content), "No se pudo cargar el carrito", Snackbar.LENGTH_INDEFINITE)
                    .setAction("Reintentar") { GlobalScope.launch(Dispatchers.Main) { getInfo() } }
                    .show()
        }
    }

    /**
     * Sends the payment extras to the address step and waits for a REQUEST_SHOPPING result, which
     * onActivityResult turns into a thank-you page.
     */
    private fun startCheckout() {
        val intent = Intent(this, StepAddressActivity::class.java)
        intent.putExtra("paymentMethodSelected", paymentMethodSelected)
        intent.putExtra("paymentMethodId", paymentMethodId)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivityForResult(intent, REQUEST_SHOPPING)
    }

    private fun setToolbar() {
        setSupportActionBar(main_toolbar as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        supportActionBar?.title = "Mi carrito"
    }

    override fun onDestroy() {
        super.onDestroy()
        shoppingCart.close()
    }

    /**
     * Option codes from the adapter: 1 decreases, 2 increases, 3 deletes, 4 opens the product
     * detail. A decrease needs quantity above 1, so quantity 1 does nothing. An increase is capped
     * by the value of the last selectorQuantity entry: with a maximum of 5, quantity 4 requests 5
     * and quantity 5 is ignored.
     */
    override fun onItemShoppingCartClick(itemShoppingCart: ProductsCart, option: Int) {
        when (option) {
            1 -> {
                if (itemShoppingCart.changeQuantity) {
                    if (itemShoppingCart.selection!!.quantity > 1) {
                        val newQuantity = itemShoppingCart.selection!!.quantity - 1
                        GlobalScope.launch(Dispatchers.Main) {
                            // Dispatchers.Main posts this coroutine, so the updated and updateItem
                            // assignments below run before the update request is sent.
                            updateShoppingCart(itemShoppingCart, newQuantity, 1)
                        }
                        updateItem = itemShoppingCart.code
                        updated = true
                    }
                } else {
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.quantityValidation), Snackbar.LENGTH_SHORT).show()
                }
            }
            2 -> {
                if (itemShoppingCart.changeQuantity) {
                    val max = itemShoppingCart.selectorQuantity!![itemShoppingCart.selectorQuantity!!.size - 1].value
                    if (itemShoppingCart.selection!!.quantity < max) {
                        val newQuantity = itemShoppingCart.selection!!.quantity + 1
                        GlobalScope.launch(Dispatchers.Main) {
                            updateShoppingCart(itemShoppingCart, newQuantity, 2)
                        }
                        updateItem = itemShoppingCart.code
                        updated = true
                    }
                } else {
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.quantityValidation), Snackbar.LENGTH_SHORT).show()
                }
            }
            3 -> {
                GlobalScope.launch(Dispatchers.Main) {
                    updateShoppingCart(itemShoppingCart, 0, 3)
                }
                // The delete event is logged with the current response at tap time, before the
                // server confirms the removal.
                mFirebaseAnalytics.eventDeleteShoppingCart(this, shoppingCartResponse, itemShoppingCart.code)
            }
            4 -> {
                val intent = Intent(this, ProductDetailActivity::class.java)
                intent.putExtra("itemSKU", itemShoppingCart.code)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                finish()
            }
        }
        // Checks the adapter as it is now; the list changes only after getInfo reloads, so a
        // deletion made here is reflected by that reload rather than by this check.
        if (mAdapter.itemCount == 0) {
            showEmptyState()
        }
    }

    /**
     * Builds the request from the item code, the selected article and size, and the new quantity,
     * which is 0 for a delete. Option 3 calls the delete endpoint and removes the item from the
     * local cart when the response reports it removed. Other options call the update endpoint. A
     * confirmed change triggers a full reload through getInfo. A failure clears the update flags
     * so the next reload logs a view event.
     */
    private suspend fun updateShoppingCart(item: ProductsCart, newQuantity: Int, option: Int) {
        try {
            val itemCart = NewItemCartRequest(item.code, item.selection!!.article, item.selection!!.size, newQuantity)
            val service = RetrofitClient.buildService(AdminServices::class.java, this)
            if (option == 3) {
                val call2 = service.deleteShoppingCart(DataNewItemCart(itemCart)).await()
                if (call2.removed) {
                    shoppingCart.removeItem(item.code)
                    GlobalScope.launch(Dispatchers.Main) {
                        getInfo()
                    }
                }
            } else {
                val call2 = service.updateShoppingCart(DataNewItemCart(itemCart)).await()
                if (call2.updated) {
                    GlobalScope.launch(Dispatchers.Main) {
                        getInfo()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            updated = false
            updateItem = ""
            Snackbar.make(findViewById(android.R.id.content), "No se pudo actualizar el carrito", Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * Hides the confirm area, the scrolling content, the subtotal, the pay legend and the item
     * count, then shows the empty-state layout.
     */
    private fun showEmptyState() {
        llContenConfirm?.visibility = View.GONE
        nsvContent?.visibility = View.GONE
        rlSubtotalContainer?.visibility = View.GONE
        tvPayLegend?.visibility = View.GONE
        tvTotalItems?.visibility = View.GONE
        llEmptyState?.visibility = View.VISIBLE
    }

    /**
     * Reports RESULT_CANCELED to the caller, as the toolbar up arrow does.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
    }

    /**
     * Re-enables the buttons that were disabled before another screen was opened.
     */
    override fun onResume() {
        super.onResume()
        nextStep?.isEnabled = true
        btnGoShopping?.isEnabled = true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow closes the cart with RESULT_CANCELED instead of using default up
        // navigation.
        if (item.itemId == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED, Intent())
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Only RESULT_OK is acted on. A login result starts checkout. A checkout result parses
     * responseOrder as JSON, and paymentWay selects the thank-you page: 1, 4 and 5 open the bank
     * page, 2 opens CrediVale and 3 opens Oxxo. Each case passes the raw JSON string on and
     * returns RESULT_OK to this screen's caller.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_LOGIN) {
                nextStep?.isEnabled = false
                btnGoShopping?.isEnabled = false
                startCheckout()
            } else if (requestCode == REQUEST_SHOPPING) {
                try {
                    val json = JSONObject(data!!.getStringExtra("responseOrder"))
                    val paymentWay = json.getInt("paymentWay")
                    when (paymentWay) {
                        1 -> {
                            val intent = Intent(this, TYPBankActivity::class.java)
                            intent.putExtra("responseOrder", data!!.getStringExtra("responseOrder"))
                            startActivity(intent)
                            setResult(Activity.RESULT_OK, Intent())
                            finish()
                        }
                        2 -> {
                            val intent = Intent(this, TYPCrediValeActivity::class.java)
                            intent.putExtra("responseOrder", data!!.getStringExtra("responseOrder"))
                            startActivity(intent)
                            setResult(Activity.RESULT_OK, Intent())
                            finish()
                        }
                        3 -> {
                            val intent = Intent(this, TYPOxxoActivity::class.java)
                            intent.putExtra("responseOrder", data!!.getStringExtra("responseOrder"))
                            startActivity(intent)
                            setResult(Activity.RESULT_OK, Intent())
                            finish()
                        }
                        4, 5 -> {
                            val intent = Intent(this, TYPBankActivity::class.java)
                            intent.putExtra("responseOrder", data!!.getStringExtra("responseOrder"))
                            startActivity(intent)
                            setResult(Activity.RESULT_OK, Intent())
                            finish()
                        }
                        else -> finish()
                    }
                } catch (e: Exception) {
                    // A missing extra or unparsable JSON still returns RESULT_OK and closes the
                    // cart.
                    setResult(Activity.RESULT_OK, Intent())
                    finish()
                }
            }
        }
        // Runs after every result, including cancelled ones, so the buttons do not stay disabled
        // when the user comes back.
        nextStep?.isEnabled = true
        btnGoShopping?.isEnabled = true
    }
}
