/*
 * Drives CheckoutShippingActivity over a cart that setUp fills with one product through the admin
 * service, so every row lookup reads the first and only product row. atThePaymentStep switches
 * that row to store pickup and opens SelectStoreCollectActivity. It picks a store there and hands
 * the picker's result back by hand. It then waits until both the row label and the server cart
 * show the store before moving on to the payment methods. choose ticks a payment method by its
 * title, and each test presses the next-step button and checks whether the confirm content became
 * visible.
 */
package com.caldatra.Checkout

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caldatra.Network.AdminServices
import com.caldatra.Network.DataNewItemCart
import com.caldatra.Network.NewItemCartRequest
import com.caldatra.Network.RetrofitClient
import com.caldatra.R
import com.caldatra.TestHost
import com.ixtetec.Activities.Checkout.CheckoutShippingActivity
import com.ixtetec.Activities.Checkout.SelectStoreCollectActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The redesigned checkout: CheckoutShippingActivity started with the customer's cart. */
@RunWith(RobolectricTestRunner::class)
class CheckoutShippingTest {
    /**
     * Declared with get(), so every access builds a fresh service from RetrofitClient; the calls
     * in setUp and atThePaymentStep each use their own instance.
     */
    private val service get() = RetrofitClient.buildService(AdminServices::class.java, TestHost.app)

    @Before
    fun setUp() {
        freshStart()
        // Runs after freshStart, so the cart starts empty and ends up with one unit of article
        // AN1001-260 in size 26, the product whose row the helpers click.
        runBlocking { service.addToShoppingCart(DataNewItemCart(NewItemCartRequest("AN1001", "AN1001-260", 26f, 1))).await() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun row(list: RecyclerView, id: Int): View {
        // Blocks until the adapter has bound at least one child, then searches only the first
        // child, which is enough because setUp puts a single product in the cart.
        TestHost.waitUntil { list.childCount > 0 }
        return list.getChildAt(0).findViewById(id)
    }

    /** The screen at its payment step, each product to be collected in Coyoacán. */
    private fun atThePaymentStep(): CheckoutShippingActivity {
        val screen = Robolectric.buildActivity(CheckoutShippingActivity::class.java, Intent(TestHost.app, CheckoutShippingActivity::class.java)).setup().get()
        val products = screen.findViewById<RecyclerView>(R.id.rvProducts)
        row(products, R.id.optionShippingCollect).performClick()
        idle()
        // The looper is idled between the two clicks so the pickup choice is processed before the
        // store button on the same row is pressed.
        row(products, R.id.btnSelectStore).performClick()

        val picker = TestHost.follow(screen, SelectStoreCollectActivity::class.java)
        val stores = picker.findViewById<Spinner>(R.id.spinnerStores)
        TestHost.choose(stores, "Shoe Store Coyoacán")
        picker.findViewById<Button>(R.id.btnAccept).performClick()
        // Robolectric does not hand a finished activity's result back to its caller, so the
        // picker's result code and intent are delivered to the screen here.
        shadowOf(screen).receiveResult(picker.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        TestHost.waitUntil { (row(products, R.id.tvStoreCollected) as TextView).text.toString() == "Recoger en tienda: Shoe Store Coyoacán" }
        // Checks the server side too: the first cart product's shipping method must name the
        // chosen store, not only the label on screen.
        assertEquals("Shoe Store Coyoacán", runBlocking { service.getShoppingCart().await() }.products[0].shippingMethod!!.store)

        screen.findViewById<Button>(R.id.btnNexStepShopping).performClick()
        idle()
        val methods = screen.findViewById<RecyclerView>(R.id.rvPaymentMethods)
        // Returns only once payment method rows exist, so choose can search them right away.
        TestHost.waitUntil { methods.childCount > 0 }
        return screen
    }

    /** The payment method row titled [title], chosen. */
    private fun choose(screen: CheckoutShippingActivity, title: String): View {
        val methods = screen.findViewById<RecyclerView>(R.id.rvPaymentMethods)
        // A lambda rather than a value, so the rows are searched again after the click; first
        // throws NoSuchElementException when no row has the title.
        val row = { (0 until methods.childCount).map { methods.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tvPaymentMethodTitle).text == title } }
        row().findViewById<View>(R.id.cbPaymentMethod).performClick()
        idle()
        // The row is looked up anew after idle, so callers get the view on screen after the list
        // reacts to the tick, which is where the vale fields are then typed.
        return row()
    }

    @Test
    fun eachProductIsCollectedInAStoreThenAPaymentMethodLeadsToTheConfirmStep() {
        val screen = atThePaymentStep()
        choose(screen, "OXXO Pay")
        assertEquals("OXXO Pay", screen.findViewById<TextView>(R.id.tvPaymentMethodName).text.toString())
        screen.findViewById<Button>(R.id.btnNexStepShopping).performClick()
        idle()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.nsvContentConfirm).visibility)
    }

    @Test
    fun aCrediValeThatTheServerRejectsIsToldAndStopsTheStepAValidOneGoesOn() {
        val screen = atThePaymentStep()
        val vale = choose(screen, "CrediVale")
        vale.findViewById<EditText>(R.id.etFolioVale).setText("CV000000")
        vale.findViewById<EditText>(R.id.etAmountVale).setText("1200")
        vale.findViewById<EditText>(R.id.etFolioINE).setText("1234567890")
        vale.findViewById<Button>(R.id.btnValidateVale).performClick()
        waitSnack(screen, "El CrediVale CV000000 está cancelado")
        screen.findViewById<Button>(R.id.btnNexStepShopping).performClick()
        idle()
        // Pressing next after a rejected vale opens a dialog whose question is the
        // valePaymentMethodEmpty string, and the confirm content must stay hidden.
        assertEquals(screen.getString(R.string.valePaymentMethodEmpty), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvQuestion).text.toString())
        assertNotEquals(View.VISIBLE, screen.findViewById<View>(R.id.nsvContentConfirm).visibility)

        ShadowDialog.getLatestDialog().dismiss()
        // Only the folio changes; amount 1200 and the card folio stay typed from the first
        // attempt, so the second validation differs from the first by folio alone.
        vale.findViewById<EditText>(R.id.etFolioVale).setText("CV123456")
        vale.findViewById<Button>(R.id.btnValidateVale).performClick()
        waitSnack(screen, "CrediVale válido. Crédito disponible: \$5,000.00")
        screen.findViewById<Button>(R.id.btnNexStepShopping).performClick()
        idle()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.nsvContentConfirm).visibility)
    }
}
