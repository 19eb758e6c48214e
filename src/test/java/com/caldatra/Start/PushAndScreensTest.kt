/*
 * Robolectric tests cover the messaging service (the notifications it posts, the screen a tap
 * opens through SplashActivity, token registration) and screens started directly by intent:
 * notification detail, FAQ, favourites, recently seen and the tutorial. push posts a message,
 * checks the single notification, then starts SplashActivity with the notification's saved intent
 * and returns the intent SplashActivity starts next, so routing is checked at the intent level.
 * Before each test the server's reset hook runs, and device registration is checked by polling the
 * server's list of devices.
 */
package com.caldatra.Start

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.caldatra.Activities.AccountOptions.Faq.FaqActivity
import com.caldatra.Activities.AccountOptions.Faq.FaqTypeActivity
import com.caldatra.Activities.AccountOptions.Favorites.FavoritesActivity
import com.caldatra.Activities.AccountOptions.Recently.RecentlyActivity
import com.caldatra.Activities.Components.StartActivity
import com.caldatra.Adapters.PicturesItemsAdapter
import com.caldatra.Firebase.MessagingService
import com.caldatra.R
import com.caldatra.TestHost
import com.caldatra.TestHost.app
import com.caldatra.TestHost.start
import com.caldatra.TestHost.waitUntil
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.RemoteMessage
import com.ixtetec.Fragments.ReDesign.CategoryExplorer.ProductListFragment
import com.ixtetec.Activities.AccountOptions.Orders.TrackingActivity
import com.ixtetec.Activities.Tutorial.TutorialActivity
import com.ixtetec.Firebase.NotificationDetailActivity
import com.ixtetec.Utils.DeviceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Push notifications and the screens that nothing in the app starts (started by intent). */
@RunWith(RobolectricTestRunner::class)
class PushAndScreensTest {
    /**
     * The body makes App.server send a POST to the reset hook.
     */
    @Before fun reset() { App.server("/_test/reset", "{}") }

    /** The notification the service posts for [data] (with no [title], no notification part), and the activity its tap starts from the start. */
    private fun push(data: Map<String, String>, title: String? = "Tu pedido"): Intent {
        // The body "Va en camino" is set only with a title; a null title builds a message with
        // data only.
        Robolectric.setupService(MessagingService::class.java).onMessageReceived(RemoteMessage(data, title, title?.let { "Va en camino" }))
        // single() fails unless exactly one notification was posted.
        val posted = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals("All Notifications", posted.channelId)
        // A data-only message gives a notification without a content title.
        assertEquals(title, shadowOf(posted).contentTitle)
        // Starts SplashActivity with the intent saved in the notification's content intent, as a
        // tap would.
        val splash = App.splash(shadowOf(posted.contentIntent).savedIntent)
        // Waits until SplashActivity has started something, then takes that intent.
        waitUntil { shadowOf(splash).peekNextStartedActivity() != null }
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun aDeliveryPushOpensTheOrdersTracking() {
        // A delivery type with a folio routes to tracking, which receives the folio as the "folio"
        // extra.
        val opened = push(linkedMapOf("type" to "DELIVERY_ON_THE_WAY", "orderFolio" to "CLD000102"))
        assertEquals(TrackingActivity::class.java.name, opened.component!!.className)
        assertEquals("CLD000102", opened.getStringExtra("folio"))
    }

    @Test
    fun aPushWithDataOnlyIsPostedToo() {
        // The same data without a title still routes to tracking.
        val opened = push(linkedMapOf("type" to "DELIVERY_ON_THE_WAY", "orderFolio" to "CLD000102"), title = null)
        assertEquals(TrackingActivity::class.java.name, opened.component!!.className)
    }

    @Test
    fun anotherPushOpensTheHome() {
        // Any other type routes to StartActivity, here with an empty folio.
        val opened = push(linkedMapOf("type" to "PROMOTION", "orderFolio" to ""))
        assertEquals(StartActivity::class.java.name, opened.component!!.className)
    }

    @Test
    fun aPushWithOneDataEntryOpensTheHomeToo() {
        // A data map without a folio entry also routes to StartActivity.
        val opened = push(linkedMapOf("type" to "PROMOTION"))
        assertEquals(StartActivity::class.java.name, opened.component!!.className)
    }

    /**
     * Polls the server's device list for an entry with this device's ANDROID_ID and the given
     * token.
     */
    private fun registered(token: String) = waitUntil {
        App.server("/_test/devices").asJsonArray.any { it.asJsonObject["uuid"].asString == App.ANDROID_ID && it.asJsonObject["registrationToken"].asString == token }
    }

    @Test
    fun aNewTokenAndDeviceActivityRegisterTheDevice() {
        // App.splash writes the ANDROID_ID into the secure settings before the token arrives.
        App.splash()                                                   // the device's ANDROID_ID
        // A new token alone registers the device.
        Robolectric.setupService(MessagingService::class.java).onNewToken("token-nuevo-1")
        registered("token-nuevo-1")

        // DeviceActivity registers the device and finishes.
        val device = start(DeviceActivity::class.java)
        waitUntil { device.isFinishing }
        // The expected token comes from the shared preferences the app reads it from; a missing
        // value gives an empty string.
        registered(app.getSharedPreferences("com.google.firebase.iid.stand-in", 0).getString("token", "")!!)
    }

    @Test
    fun theNotificationDetailShowsItsExtras() {
        // The detail builds its title and message only from these extras.
        val detail = start(NotificationDetailActivity::class.java) {
            putExtra("notificationType", "START_JOURNEY"); putExtra("title", "Tu pedido va en camino")
            putExtra("order", "CLD000102"); putExtra("store", "Zapatería Centro"); putExtra("dealerName", "Luis Pérez")
        }
        assertEquals("Tu pedido va en camino", detail.findViewById<TextView>(R.id.tvTitle).text.toString())
        // The message joins the order and store extras with the dealer name.
        assertEquals("Tu pedido CLD000102 adquirido en Zapatería Centro el día 13 de Mayo  va en camino. Será entregado por Luis Pérez",
            detail.findViewById<TextView>(R.id.tvMessage).text.toString())
    }

    @Test
    fun theFaqListsTheServersTypesThenTheAnswersOfOne() {
        val types = start(FaqTypeActivity::class.java)
        // The adapter is set once the types have loaded.
        waitUntil { types.findViewById<RecyclerView>(R.id.rvFaqTypes).adapter != null }
        val rv = types.findViewById<RecyclerView>(R.id.rvFaqTypes)
        // The server's two FAQ types, in order.
        assertEquals(listOf("Compras y pagos", "Envíos y devoluciones"),
            (0 until rv.adapter!!.itemCount).map { App.row(rv, it).findViewById<TextView>(R.id.tvFaqType).text.toString() })
        // The arrow on the second type opens FaqActivity for that type.
        App.row(rv, 1).findViewById<View>(R.id.imgFaqTypeGo).performClick()
        val faqs = TestHost.follow(types, FaqActivity::class.java)
        waitUntil { faqs.findViewById<RecyclerView>(R.id.rvFaqs).adapter != null }
        val answers = faqs.findViewById<RecyclerView>(R.id.rvFaqs)
        // Three questions for that type.
        assertEquals(3, answers.adapter!!.itemCount)
        val first = App.row(answers, 0)
        assertEquals("¿Cuánto tarda mi pedido?", first.findViewById<TextView>(R.id.tvQuestion).text.toString())
        // The arrow makes the first answer's container visible.
        first.findViewById<View>(R.id.imgArrow).performClick()
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.llAnswerContainer).visibility)
    }

    @Test
    fun favouritesAndRecentlySeenShowTheirEmptyStateAndGoShopping() {
        // Both screens are expected to behave the same way.
        for (type in listOf(FavoritesActivity::class.java, RecentlyActivity::class.java)) {
            val screen = start(type)
            // Asserted without waiting, so the empty state must be visible as soon as the screen
            // starts.
            assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.llEmptyState).visibility)
            screen.findViewById<View>(R.id.btnGoShopping).performClick()
            // The screen finishes right after the tap.
            assertTrue(screen.isFinishing)
            val shop = TestHost.follow(screen, StartActivity::class.java)             // goShopping: the product list
            // The screen started is the product list with 12 products.
            waitUntil { App.shown(shop) is ProductListFragment && App.texts(shop.window.decorView).contains("12 productos") }
            // The bottom navigation marks the sale tab as selected.
            assertEquals(R.id.nav_sale, shop.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId)
        }
    }

    @Test
    fun theTutorialPagesAndItsIndicatorMoveTogether() {
        val tutorial = start(TutorialActivity::class.java)
        val pager = tutorial.findViewById<ViewPager>(R.id.mainContainer)
        val indicator = tutorial.findViewById<RecyclerView>(R.id.rvItemIndicator).adapter as PicturesItemsAdapter
        val next = tutorial.findViewById<TextView>(R.id.btnNext)
        // Ten pages, one indicator dot each.
        assertEquals(10, indicator.itemCount)
        // The description is found in the parent of the "Section 1" title.
        assertEquals("Prueba seccion 1 ", (App.find(pager, "Section 1")!!.parent as View).findViewById<TextView>(R.id.section_description).text.toString())
        // Next moves the pager to page 1, and the indicator's auxItem follows.
        next.performClick()
        assertEquals(1, pager.currentItem)
        assertEquals(1, indicator.auxItem)
        // Past the first page, the skip button reads "Anterior".
        assertEquals("Anterior", tutorial.findViewById<TextView>(R.id.btnSkip).text.toString())
        App.row(tutorial.findViewById(R.id.rvItemIndicator), 8).findViewById<View>(R.id.imgPreview).performClick() // a dot shows its page
        // Tapping dot 8 moves the pager and the indicator to page 8.
        assertEquals(8, pager.currentItem)
        assertEquals(8, indicator.auxItem)
        // From page 8, next reaches page 9, the last of the ten, and the button becomes
        // "Entendido".
        next.performClick()
        assertEquals("Entendido", next.text.toString())
        // Next on the last page finishes the tutorial.
        next.performClick()
        assertTrue(tutorial.isFinishing)
    }
}
