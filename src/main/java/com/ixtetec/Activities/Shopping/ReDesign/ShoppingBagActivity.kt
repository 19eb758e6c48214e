/*
 * Shows the user's shopping cart, lets them change quantities, remove items or open a product, and
 * leads them through login and checkout to a payment-specific thank-you screen. onCreate wires the
 * buttons and starts getInfo, which fetches the cart and fills either the list or the empty state.
 * Item clicks call updateShoppingCart in a coroutine, and on a confirmed change it calls getInfo
 * again. The updated and updateItem fields carry state from a quantity change to the next reload,
 * which chooses the analytics event. Checkout returns through onActivityResult, which reads the
 * order's payment way to pick the next screen.
 */
package com.ixtetec.Activities.Shopping.ReDesign

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager

import com.ixtetec.Activities.Products.ProductDetailActivity
import com.ixtetec.Adapters.ReDesign.ShoppingBagAdapter
import com.caldatra.R
import com.caldatra.Activities.Components.StartActivity
import com.caldatra.Activities.ConfirmShopping.StepAddressActivity
import com.caldatra.Activities.OnBoarding.LoginActivity
import com.caldatra.Activities.Shopping.ThankYouPages.TYPBankActivity
import com.caldatra.Activities.Shopping.ThankYouPages.TYPCrediValeActivity
import com.caldatra.Activities.Shopping.ThankYouPages.TYPOxxoActivity
import com.caldatra.Clases.ItemsCategories
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Interfaces.OnItemShoppingCartClick
import com.caldatra.Interfaces.OnItemsCategoriesClick
import com.caldatra.Network.AdminServices
import com.caldatra.Network.DataNewItemCart
import com.caldatra.Network.NewItemCartRequest
import com.caldatra.Network.ProductsCart
import com.caldatra.Network.RetrofitClient
import com.caldatra.Network.ShoppingCartResponse
import com.caldatra.Utils.Session
import com.caldatra.Utils.Utilities
import com.google.android.material.snackbar.Snackbar

import kotlinx.android.synthetic.main.activity_shopping_bag.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject

class ShoppingBagActivity : AppCompatActivity(), OnItemShoppingCartClick, OnItemsCategoriesClick {

    /**
     * Assigned only by getInfo when the server returns a cart; reading it earlier, as the delete
     * branch does for analytics, throws UninitializedPropertyAccessException.
     */
    lateinit var shoppingCartResponse: ShoppingCartResponse

    /**
     * Set by a quantity change and consumed by the next successful getInfo, which logs an update
     * event instead of a view event and then resets it together with updateItem.
     */
    var updated = false
    /**
     * Request codes for startActivityForResult; onActivityResult acts only on REQUEST_SHOPPING.
     */
    private val REQUEST_SHOPPING = 301
    private val REQUEST_LOGIN = 302

    private val session = Session()

    /**
     * Adapter
     */
    private val mAdapter = ShoppingBagAdapter()

    /**
     * Firebase
     */
    private var mFirebaseAnalytics = AppFirebaseAnalytics()
    var updateItem = ""

    /**
     * Both come from the launching intent and are passed on unchanged to StepAddressActivity.
     */
    private var paymentMethodSelected = false
    private var paymentMethodId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shopping_bag)

        setToolbar()

        session.init(this)

        rvShoppingCart?.visibility = View.VISIBLE

        // The launching intent must carry extras or this throws; missing keys read as false and 0.
        paymentMethodSelected = intent.extras!!.getBoolean("paymentMethodSelected")
        paymentMethodId = intent.extras!!.getInt("paymentMethodId")

        // With a payment method already chosen, the cart is skipped and checkout opens at once, or
        // login first when no session is active.
        if (paymentMethodSelected) {
            if (session.getIsActive()) {
                startCheckout()
            } else {
                val intent = Intent(this, LoginActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivityForResult(intent, REQUEST_LOGIN)
            }
        }

        // Both buttons are disabled to stop repeated taps; onResume and onActivityResult enable
        // them again.
        btnGoShopping?.setOnClickListener {
            nextStep?.isEnabled = false
            btnGoShopping?.isEnabled = false
            val intent = Intent(this@ShoppingBagActivity,StartActivity::class.java)
            intent.putExtra("goShopping",true)
            intent.putExtra("withOffers",true)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            finish()
        }

        // The button is disabled only on the checkout path, so the login path leaves it enabled.
        nextStep?.setOnClickListener {
            if (session.getIsActive()) {
                nextStep?.isEnabled = false
                startCheckout()
            } else {
                val intent = Intent(this, LoginActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivityForResult(intent, REQUEST_LOGIN)
            }
        }

        // Runs on the main thread; await inside getInfo suspends without blocking the UI.
        GlobalScope.launch(Dispatchers.Main) {
            getInfo()
        }
    }

    private fun setToolbar() {
        val toolbar = findViewById<View>(R.id.main_toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        supportActionBar?.title = "Mi carrito"
    }

    private fun startCheckout(){
        val intent = Intent(this, StepAddressActivity::class.java)
        intent.putExtra("paymentMethodSelected",paymentMethodSelected)
        intent.putExtra("paymentMethodId",paymentMethodId)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivityForResult(intent, REQUEST_SHOPPING)
    }

    /**
     * If the request fails, the progress bar is hidden and a snackbar offers a retry.
     */
    suspend fun getInfo() {
        // Stays null only if the call fails, and that case returns early from the catch.
        var data: ShoppingCartResponse? = null
        try {
            progressBar?.visibility = View.VISIBLE
            progressBar?.bringToFront()

            val retrofit: AdminServices =
                RetrofitClient.buildService(AdminServices::class.java, this)
            val call = retrofit.getShoppingCart()

            data = call.await()
        } catch (e: Exception) {
            progressBar?.visibility = View.GONE
            e.printStackTrace()
            // The snackbar stays until the user taps retry, which starts a fresh getInfo.
            Snackbar.make(findViewById(android.R.id.content), "No se pudo cargar el carrito", Snackbar.LENGTH_INDEFINITE)
                    .setAction("Reintentar") { GlobalScope.launch(Dispatchers.Main) { getInfo() } }
                    .show()
            return
        }

        try {
            if (data != null) {
                shoppingCartResponse = data
                // For example, after a decrement on an item, this logs an update for that item's
                // code and clears both fields, so a later reload logs a view event.
                if (updated) {
                    mFirebaseAnalytics.eventUpdateShoppingCart(
                        this,
                        shoppingCartResponse,
                        updateItem
                    )
                    updated = false
                    updateItem = ""
                } else {
                    mFirebaseAnalytics.eventViewShoppingCart(this, shoppingCartResponse)
                }
                // A null list and an empty list both lead to the empty state.
                if (data.products == null || data.products.isEmpty()) {
                    showEmptyState()
                } else {
                    val yourShoppings = ArrayList< ProductsCart>()
                    for (item in data.products) {
                        yourShoppings.add(item)
                    }

                    // Hands the copied list and this activity to the adapter before it is attached
                    // to the RecyclerView below.
                    mAdapter.ShoppingBagAdapter(
                        yourShoppings,
                        this,
                        1
                    )
                    rvShoppingCart.setHasFixedSize(true)
                    rvShoppingCart.setLayoutManager(
                        LinearLayoutManager(
                            this
                        )
                    )
                    rvShoppingCart.setAdapter(mAdapter)

                    // The subtotal is converted to Float before formatting, while the product
                    // count is shown exactly as the server sends it.
                    tvTotalAmmount.text = Utilities().shortPriceFormat(data.subtotal.toFloat())
                    tvProductsCount.text = data.totalProducts
                    containerPrices?.visibility = View.VISIBLE
                    nsvContent?.visibility = View.VISIBLE
                }
            } else {
                showEmptyState()
            }

            progressBar?.visibility = View.GONE
        } catch (e: Exception) {
            progressBar?.visibility = View.GONE
            e.printStackTrace()
        }
    }

    /**
     * Hides the prices and the list and shows the empty layout; nsvContent keeps whatever
     * visibility it had.
     */
    private fun showEmptyState(){
        containerPrices?.visibility = View.GONE
        rvShoppingCart?.visibility = View.GONE
        llEmptyState?.visibility = View.VISIBLE
    }

    /**
     * Option 1 lowers the quantity, 2 raises it, 3 deletes the item and 4 opens its detail screen;
     * any other value does nothing here.
     */
    override fun onItemShoppingCartClick(itemShoppingCart: ProductsCart, option: Int) {
        when (option) {
            1 -> {
                if (itemShoppingCart.changeQuantity) {
                    // At quantity 3 a request for 2 is sent; at quantity 1 nothing happens, so
                    // deleting needs option 3.
                    if (itemShoppingCart.selection!!.quantity > 1) {
                        var quantity = itemShoppingCart.selection!!.quantity
                        quantity -= 1

                        // Dispatchers.Main posts the coroutine instead of running it right away,
                        // so updateItem and updated are set before the request and the later
                        // reload run.
                        GlobalScope.launch(Dispatchers.Main) {
                            updateShoppingCart(itemShoppingCart, quantity, 1)
                        }
                        updateItem = itemShoppingCart.code
                        updated = true
                    }
                } else {
                    Snackbar.make(
                        findViewById(android.R.id.content),
                        getString(R.string.quantityValidation),
                        Snackbar.LENGTH_SHORT
                    ).show()
                }
            }

            2 -> {
                if (itemShoppingCart.changeQuantity) {
                    // The highest allowed quantity is the value of the last selectorQuantity
                    // entry, so the list must hold at least one entry. For example, if that value
                    // is 5, a selection of 5 sends nothing and 4 sends 5.
                    val maxQuantity =
                        itemShoppingCart.selectorQuantity!![itemShoppingCart.selectorQuantity!!.size - 1].value
                    if (itemShoppingCart.selection!!.quantity < maxQuantity) {
                        var quantity = itemShoppingCart.selection!!.quantity
                        quantity += 1

                        GlobalScope.launch(Dispatchers.Main) {
                            updateShoppingCart(itemShoppingCart, quantity, 2)
                        }
                        updateItem = itemShoppingCart.code
                        updated = true
                    }
                } else {
                    Snackbar.make(
                        findViewById(android.R.id.content),
                        getString(R.string.quantityValidation),
                        Snackbar.LENGTH_SHORT
                    ).show()
                }
            }

            3 -> {
                /**
                 * Delete from cart
                 */
                GlobalScope.launch(Dispatchers.Main) {
                    updateShoppingCart(itemShoppingCart, 0 , 3)
                }
                // The delete event is logged right away with the cart from the last load, before
                // the server answers.
                mFirebaseAnalytics.eventDeleteShoppingCart(
                    this,
                    shoppingCartResponse,
                    itemShoppingCart.code
                )
            }

            4 -> {
                val intent = Intent(this, ProductDetailActivity::class.java)
                intent.putExtra("itemSKU", itemShoppingCart.code)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                finish()
            }
        }

        // Uses the adapter's count as it is when the click is handled; the launched update reloads
        // the cart separately through getInfo.
        if (mAdapter.itemCount == 0) {
            showEmptyState()
        }
    }

    /**
     * Option 3 sends a delete and any other option sends an update with newQuantity. The cart
     * reloads only when the server confirms removed or updated. A failure clears the update flag
     * and shows a message.
     */
    private suspend fun updateShoppingCart(item: ProductsCart, newQuantity: Int, option: Int) {
        try {
            val retrofit = RetrofitClient.buildService(AdminServices::class.java, this)
            // The request always carries the selection's article and size; a delete sends quantity
            // 0.
            val cartProduct =
                NewItemCartRequest(item.code, item.selection!!.article, item.selection!!.size, newQuantity, null, null)

            if(option == 3){
                val call = retrofit.deleteShoppingCart(DataNewItemCart(cartProduct))
                val response = call.await()

                // When the server does not confirm, nothing reloads and no message appears.
                if (response.removed) {
                    GlobalScope.launch(Dispatchers.Main) {
                        getInfo()
                    }
                }
            }else{
                val call = retrofit.updateShoppingCart(DataNewItemCart(cartProduct))
                val response = call.await()

                if (response.updated) {
                    GlobalScope.launch(Dispatchers.Main) {
                        getInfo()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Clearing the flag makes the next successful load log a view event instead of an
            // update.
            updated = false
            updateItem = ""
            Snackbar.make(findViewById(android.R.id.content), "No se pudo actualizar el carrito", Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * Reports a cancelled result with an empty intent to the caller.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        setResult(RESULT_CANCELED, Intent())
        finish()
    }

    /**
     * Enables the buttons again that the click handlers disabled before leaving this screen.
     */
    override fun onResume() {
        super.onResume()
        nextStep?.isEnabled = true
        btnGoShopping?.isEnabled = true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                setResult(RESULT_CANCELED, Intent())
                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * interface onItemsCategoriesClick
     */
    override fun onItemsCategoriesClick(itemsCategories: ItemsCategories, option: Int) {
        val intent = Intent(this, ProductDetailActivity::class.java)
        intent.putExtra("itemSKU", itemsCategories.itemSKU)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful checkout is handled; a login result only enables the buttons again
        // below.
        if(resultCode == RESULT_OK && requestCode == REQUEST_SHOPPING){
            try {
                // A missing responseOrder extra or a missing paymentWay key throws, and the catch
                // still ends with RESULT_OK and finish.
                val paymentMethodId = JSONObject(data?.getStringExtra("responseOrder")).getInt("paymentWay")
                var intent: Intent? = null

                // An unlisted value such as 7 leaves intent null, so no screen starts and no
                // result is set, but the activity still finishes.
                when (paymentMethodId) {
                    1, 4, 5, 9, 10 -> {
                        intent = Intent(this@ShoppingBagActivity, TYPBankActivity::class.java)
                    }

                    //CrediVale
                    2 -> {
                        intent =
                            Intent(this@ShoppingBagActivity, TYPCrediValeActivity::class.java)
                    }

                    //Oxxo
                    3 -> {
                        intent = Intent(this@ShoppingBagActivity, TYPOxxoActivity::class.java)
                    }
                }
                if (intent != null) {
                    // The thank-you screen receives the same order JSON string that checkout
                    // returned.
                    intent.putExtra("responseOrder", data?.getStringExtra("responseOrder"))
                    startActivity(intent)
                    setResult(RESULT_OK, Intent())
                }
                finish()
            }catch (e:Exception){
                setResult(RESULT_OK, Intent())
                finish()
            }
        }
        // Runs for every result, including login and cancelled checkout, so the buttons work
        // again.
        nextStep?.isEnabled = true
        btnGoShopping?.isEnabled = true
    }
}
