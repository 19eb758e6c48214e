package com.caldatra.Checkout

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import com.caldatra.Activities.Checkout.QuickShoppingActivity
import com.caldatra.Activities.Shopping.ReDesign.ThankYouPageDesign
import com.caldatra.Network.AdminServices
import com.caldatra.Network.RetrofitClient
import com.caldatra.R
import com.caldatra.TestHost
import com.caldatra.Utils.InstanceConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Buy now (issue 11): QuickShoppingActivity as ixtetec ProductDetailActivity starts it. */
@RunWith(RobolectricTestRunner::class)
class QuickShoppingTest {
    @Before
    fun setUp() {
        InstanceConfig().apply { init(TestHost.app); create(); uuid = TestHost.app.getString(R.string.INSTANCE) }
        TestHost.signIn()
    }

    /** The intent of ProductDetailActivity's "Comprar ahora" (btnGoToPayment) with a size chosen. */
    private fun buyNow(sku: String, size: Float, quantity: Int): QuickShoppingActivity {
        val intent = Intent(TestHost.app, QuickShoppingActivity::class.java)
            .putExtra("itemSKU", sku).putExtra("itemName", "Tenis urbano blanco")
            .putExtra("selectedArticle", "$sku-${Math.round(size * 10)}").putExtra("itemSize", size)
            .putExtra("itemQuantity", quantity).putExtra("isLocal", false)
            .putExtra("productRestricted", false).putExtra("clickcollect", false)
        val screen = Robolectric.buildActivity(QuickShoppingActivity::class.java, intent).setup().get()
        settle(screen)
        return screen
    }

    /** Lets the screen's coroutines run until its progress bar is gone. */
    private fun settle(screen: QuickShoppingActivity) {
        shadowOf(Looper.getMainLooper()).idle()
        TestHost.waitUntil { screen.findViewById<ProgressBar>(R.id.progressBar).visibility != View.VISIBLE }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun choose(screen: QuickShoppingActivity, spinner: Int, item: String) {
        val s = screen.findViewById<Spinner>(spinner)
        s.setSelection((0 until s.adapter.count).first { s.adapter.getItem(it) == item })
        settle(screen)
    }

    private fun text(screen: android.app.Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    @Test
    fun buyNowHomeDeliveryWithOxxoPlacesTheOrderAndShowsItsFolio() {
        val screen = buyNow("AN1001", 26f, 2)
        assertEquals("Talla: 26.0", text(screen, R.id.tvProductSize))
        assertEquals("Entrega express (\$149)", text(screen, R.id.tvShippingCost))
        choose(screen, R.id.spnPaymentMethod, "OXXO Pay")

        screen.findViewById<Button>(R.id.btnConfirm).performClick()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<Button>(R.id.btnAccept).performClick() // ¿facturar? No

        val thanks = TestHost.follow(screen, ThankYouPageDesign::class.java)
        TestHost.waitUntil { text(thanks, R.id.tvOrderFolio).startsWith("Folio: ") }
        val folio = text(thanks, R.id.tvOrderFolio).removePrefix("Folio: ")
        val order = runBlocking { RetrofitClient.buildService(AdminServices::class.java, TestHost.app).getEntityOrder(folio).await() }
        assertEquals("OXXO Pay", order.paymentMethod)
        assertEquals("2", order.quantity)
        assertEquals(4, order.shippingMethod)
        assertEquals("03100", order.address!!.zip)
    }
}
