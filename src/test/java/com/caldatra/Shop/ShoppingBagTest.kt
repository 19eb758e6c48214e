/*
 * Robolectric tests cover the shopping bag screen and the older item detail, item location and
 * shopping cart screens, all reading the same server cart. inCart seeds the signed-in customer's
 * cart through the API before any screen opens, and serverQuantity reads the quantities back, so
 * each tap on the bag is checked both in the totals on screen and on the server. Every test starts
 * from Screens.started, which resets the server and leaves an inactive session; tests that need a
 * customer call TestHost.signIn first.
 */
package com.caldatra.Shop

import android.Manifest
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caldatra.Activities.ConfirmShopping.StepAddressActivity
import com.caldatra.Activities.OnBoarding.LoginActivity
import com.caldatra.Activities.Shopping.ItemDetailActivity
import com.caldatra.Activities.Shopping.ItemLocationActivity
import com.caldatra.Activities.Shopping.ShoppingCartActivity
import com.caldatra.Shop.Screens.open
import com.caldatra.Shop.Screens.rows
import com.caldatra.Shop.Screens.shown
import com.caldatra.Shop.Screens.text
import com.caldatra.Network.AdminServices
import com.caldatra.Network.DataNewItemCart
import com.caldatra.Network.NewItemCartRequest
import com.caldatra.Network.RetrofitClient
import com.caldatra.R
import com.caldatra.TestHost
import com.caldatra.TestHost.follow
import com.caldatra.TestHost.waitUntil
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.ixtetec.Activities.Shopping.ReDesign.ShoppingBagActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The shopping bag, and the older screens that do the same jobs. */
@RunWith(RobolectricTestRunner::class)
class ShoppingBagTest {
    /**
     * Runs before every test, so the cart starts empty on the server.
     */
    @Before
    fun setUp() = Screens.started()

    /**
     * Built with the app's own client factory; used only to seed and read the cart.
     */
    private fun server() = RetrofitClient.buildService(AdminServices::class.java, TestHost.app)

    /** Puts [quantity] of a product's size into the signed-in customer's cart on the server. */
    private fun inCart(sku: String, size: String, quantity: Int) = runBlocking {
        // Looks up the article for the size among the product's sizes; first() fails if the size
        // is missing or has no detail entry.
        val article = server().getProductSizes(sku).await().sizes.first { it.size == size }.detail.first().article
        // The size string goes out as a number, so "27" is sent as 27.0.
        server().addToShoppingCart(DataNewItemCart(NewItemCartRequest(sku, article, size.toFloat(), quantity))).await()
    }

    /**
     * Quantities in the server's line order; an empty cart gives an empty list, and every line is
     * assumed to have a selection.
     */
    private fun serverQuantity() = runBlocking { server().getShoppingCart().await() }.products.map { it.selection!!.quantity }

    /** The bag as the toolbar's cart icon opens it. */
    private fun bag() = open(ShoppingBagActivity::class.java, "paymentMethodSelected" to false, "paymentMethodId" to 0)

    @Test
    fun bagTotalsFollowMinusPlusAndDeleteAndCheckoutGoesOn() {
        TestHost.signIn()
        // Two of size 27, at $899 each, give the $1,798 total awaited next.
        inCart("AN1002", "27", 2)
        val a = bag()
        waitUntil { a.text(R.id.tvTotalAmmount) == "$1,798" }
        assertEquals("2", a.text(R.id.tvProductsCount))
        // Lays the list out again on each call and takes its only row, so each tap below acts on
        // the current row view.
        fun row() = rows(a.findViewById(R.id.rvShoppingCart)).single()

        row().findViewById<ImageView>(R.id.btnMinus).performClick()
        // Minus lowers the quantity to 1: $1,798 minus $899 leaves $899.
        waitUntil { a.text(R.id.tvTotalAmmount) == "$899" }
        assertEquals(listOf(1), serverQuantity())
        // Minus at quantity 1 leaves the line in place, so the row is still there; plus then takes
        // the quantity from 1 to 2 and the total back to $1,798.
        row().findViewById<ImageView>(R.id.btnMinus).performClick()
        row().findViewById<ImageView>(R.id.btnPlus).performClick()
        waitUntil { a.text(R.id.tvTotalAmmount) == "$1,798" }
        assertEquals(listOf(2), serverQuantity())

        // With items in the bag, the next step starts StepAddressActivity; only the class in the
        // started intent is checked.
        a.findViewById<Button>(R.id.nextStep).performClick()
        assertEquals(StepAddressActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        // Deleting the only line shows the empty state and leaves the server cart with no lines.
        row().findViewById<TextView>(R.id.tvDeleteItem).performClick()
        waitUntil { a.shown(R.id.llEmptyState) }
        assertEquals(emptyList<Int>(), serverQuantity())
    }

    @Test
    fun signedOutCheckoutAsksForTheLoginFirst() {
        // Signed out with nothing in the cart, the bag shows its empty state.
        val a = bag()
        waitUntil { a.shown(R.id.llEmptyState) }
        // The next step of a signed-out user starts LoginActivity.
        a.findViewById<Button>(R.id.nextStep).performClick()
        follow(a, LoginActivity::class.java)
    }

    @Test
    fun olderScreensShowTheSameServerData() {
        TestHost.signIn()
        // One item of size 28, so the older cart's total equals the single price.
        inCart("PR3001", "28", 1)
        // Location permissions are granted before the location screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION)
        val item = open(ItemDetailActivity::class.java, "itemSKU" to "PR3001")
        waitUntil { item.text(R.id.tvItemName) == "Bota vaquera piel" }
        // The older screens show prices with cents, unlike the bag.
        assertEquals("$2,499.00", item.text(R.id.tvItemPrice))
        item.findViewById<LinearLayout>(R.id.btnShowLocations).performClick()
        val where = follow(item, ItemLocationActivity::class.java)
        var map: GoogleMap? = null
        (where.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        // The location screen's map shows a single marker.
        waitUntil { map?.markers?.size == 1 }

        // Opened with the same extras the bag receives.
        val cart = open(ShoppingCartActivity::class.java, "paymentMethodSelected" to false, "paymentMethodId" to 0)
        waitUntil { cart.findViewById<RecyclerView>(R.id.rvShoppingCart).adapter?.itemCount == 1 }
        assertEquals("$2,499.00", cart.text(R.id.tvTotalAmmount))
    }
}
