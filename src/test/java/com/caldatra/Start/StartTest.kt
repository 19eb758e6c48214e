/*
 * Drives the app's start and main shell under Robolectric against the test server. Each test
 * resets the server's test data, may sign the seeded customer in through TestHost, and launches
 * the start screen. It then taps views and checks the results: started intents, the shown
 * fragment, dialogs, snackbars and the stored session. Every wait goes through TestHost.waitUntil,
 * which runs the main looper until a condition holds, so server replies land between checks. The
 * expected values come from the server's seeded data, such as SKUs, product counts, the customer's
 * name and points, and five titled store markers.
 */
package com.caldatra.Start

import android.Manifest
import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.caldatra.Activities.Components.StartActivity
import com.caldatra.Activities.OnBoarding.LoginActivity
import com.caldatra.Fragments.Account.AccountFragment
import com.caldatra.Fragments.Stores.StoresFragment
import com.caldatra.Fragments.Toolbar.SearchProductsFragment
import com.caldatra.Network.AdminServices
import com.caldatra.Network.DataNewItemCart
import com.caldatra.Network.NewItemCartRequest
import com.caldatra.Network.RetrofitClient
import com.caldatra.R
import com.caldatra.TestHost
import com.caldatra.TestHost.app
import com.caldatra.TestHost.waitUntil
import com.caldatra.Utils.Session
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.ixtetec.Activities.Products.ProductDetailActivity
import com.ixtetec.Activities.Shopping.ReDesign.ShoppingBagActivity
import com.ixtetec.Fragments.ReDesign.CategoryExplorer.ProductListFragment
import com.ixtetec.Fragments.ReDesign.Home.DashboardFragment
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The start and the main shell, from SplashActivity launched as the launcher does. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * The server is reset before and after each test, so no test sees another's cart or registered
     * devices. The snackbar manager is forgotten so that a snackbar an earlier test left current
     * cannot hold back the ones checked here.
     */
    @Before fun reset() { App.server("/_test/reset", "{}"); TestHost.forgetSnackbars() }
    @After fun resetAfter() { App.server("/_test/reset", "{}") }

    /**
     * Builds a new Session over the application context. Session values outlive their instance
     * (see SessionTest), so this reads what the screens stored.
     */
    private fun session() = Session().apply { init(app) }

    @Test
    fun startOpensTheHomeAfterRegisteringASignedInDevice() {
        // The customer is signed in before launch, so the start registers this device under that
        // user's id.
        TestHost.signIn()
        val start = App.launch()
        assertTrue(App.shown(start) is DashboardFragment)
        // The device is picked by its uuid matching App.ANDROID_ID. single fails the test if the
        // start registered this device twice or not at all.
        val device = App.server("/_test/devices").asJsonArray.map { it.asJsonObject }.single { it["uuid"].asString == App.ANDROID_ID }
        // The registration token on the server must equal the one the session keeps, and the
        // userId must be the server's id for the seeded email.
        assertEquals(session().getFIREBASE_TOKEN(), device["registrationToken"].asString)
        assertEquals(App.server("/_test/users/${TestHost.EMAIL}").asJsonObject["id"].asInt, device["userId"].asInt)
    }

    /**
     * Waits until the latest dialog is showing, then returns its tvQuestion text. Both the update
     * prompt and the maintenance prompt are read through it.
     */
    private fun dialogSays(): String {
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvQuestion).text.toString()
    }

    @Test
    fun aNewerVersionAsksForTheUpdateAndAnInstanceOffIsMaintenance() {
        // With the instance reporting androidVersionCode 56, the splash shows the update prompt
        // with an Actualizar button. It starts no activity, which the null next intent confirms.
        App.server("/_test/instance", "{\"androidVersionCode\":56}")
        val splash = App.splash()
        assertEquals("Nueva versión disponible. Actualiza tu app para continuar.", dialogSays())
        assertEquals("Actualizar", ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnAction).text.toString())
        assertNull(shadowOf(splash).nextStartedActivity)

        // The update dialog is dismissed first, so the wait in dialogSays cannot be met by it and
        // must see the dialog the second splash opens.
        ShadowDialog.getLatestDialog().dismiss()
        // With code 55 no update prompt comes up, and status 0 gives the maintenance text instead.
        App.server("/_test/instance", "{\"androidVersionCode\":55,\"status\":0}")
        App.splash()
        assertEquals("App en mantenimiento. Regresamos en un momento.", dialogSays())
    }

    @Test
    fun theHomeDrawsTheServersBlocksAndOpensAProductAndAList() {
        TestHost.signIn()
        // Adds one AN1001 item to the signed-in customer's cart on the server before launch. This
        // gives the home's shopping-cart card something to show.
        runBlocking {
            RetrofitClient.buildService(AdminServices::class.java, app)
                .addToShoppingCart(DataNewItemCart(NewItemCartRequest("AN1001", "", 26f, 1))).await()
        }
        val start = App.launch()
        App.waitText(start, "Para él")                                    // blocks, then the sections
        val home = App.shown(start)!!.requireView()
        var section = App.find(home, "Para él")!!                         // its section's two categories
        // Climbs from the title's view through its parents until one holds rvCategoriesSection. If
        // no ancestor holds it, the cast fails once the parent is no longer a View.
        while (section.findViewById<RecyclerView>(R.id.rvCategoriesSection) == null) section = section.parent as View
        assertEquals(2, section.findViewById<RecyclerView>(R.id.rvCategoriesSection).adapter!!.itemCount)
        // The recently viewed container is waited for before its adapter count of two is read. The
        // cart card is checked alongside it, given the item added above.
        waitUntil { home.findViewById<View>(R.id.llRecentlyViewProductsContainer).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, home.findViewById<CardView>(R.id.llShoppingCartContainer).visibility)
        assertEquals(2, home.findViewById<RecyclerView>(R.id.rvRecentlyViewProducts).adapter!!.itemCount)

        // the carousel "Lo más nuevo de Andrea": Andrea's products, dearest first
        App.row(home.findViewById(R.id.rvComponentFilter), 0).findViewById<View>(R.id.containerProduct).performClick()
        // Tapping the carousel's first product starts ProductDetailActivity with the SKU in
        // itemSKU. AN1004 is expected there because the carousel puts Andrea's dearest product
        // first.
        val detail = shadowOf(start).nextStartedActivity
        assertEquals(ProductDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("AN1004", detail.getStringExtra("itemSKU"))

        (App.find(home, "Ver todo")!!.parent as View).performClick()     // the text block's list link
        // The list replaces the home inside the same activity. Its header gives the product count,
        // 12 for this block's list, so the wait checks both the fragment and that text.
        waitUntil { App.shown(start) is ProductListFragment && App.texts(start.window.decorView).contains("12 productos") }
    }

    /**
     * Taps the delivery city to open the zip dialog and types zip without confirming. Callers
     * press buttonCancel, which is the dialog's continue action.
     */
    private fun zipDialog(start: StartActivity, zip: String): android.app.Dialog {
        start.findViewById<TextView>(R.id.deliveryCity).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.tvConfirmZipCode).setText(zip)
        return dialog
    }

    @Test
    fun aKnownZipCodeIsShownAndKept() {
        val start = App.launch()
        val dialog = zipDialog(start, "44100")
        // City and state fill in from the server's lookup of the zip. The city is waited for, and
        // the state is read once the city has arrived.
        waitUntil { dialog.findViewById<EditText>(R.id.etCity).text.toString() == "Guadalajara" }
        assertEquals("Jalisco", dialog.findViewById<EditText>(R.id.etState).text.toString())
        dialog.findViewById<Button>(R.id.buttonCancel).performClick()            // "Continuar"
        // Continuing writes "City (zip)" into the toolbar, keeps the zip in the session, and
        // closes the dialog.
        assertEquals("Guadalajara (44100)", start.findViewById<TextView>(R.id.deliveryCity).text.toString())
        assertEquals("44100", session().getZipCode())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun anEmptyZipCodeIsAskedForAndAnUnknownOneIsNotKept() {
        val start = App.launch()
        // Continuing with an empty zip keeps the dialog and shows a snackbar asking for a zip
        // code.
        zipDialog(start, "").findViewById<Button>(R.id.buttonCancel).performClick()
        waitUntil { App.snack(start) == "Es necesario ingresar una código postal" }

        // The dialog left open by the empty zip is dismissed, so the next latest dialog is the new
        // one.
        ShadowDialog.getLatestDialog().dismiss()
        zipDialog(start, "99999").findViewById<Button>(R.id.buttonCancel).performClick()
        // Continuing with an unknown zip such as 99999 leaves the toolbar at its prompt and the
        // session zip empty.
        assertEquals("Ingresa tu código postal", start.findViewById<TextView>(R.id.deliveryCity).text.toString())
        assertEquals("", session().getZipCode())
    }

    @Test
    fun searchListsProductsAndBrandsAndOpensThem() {
        val start = App.launch()
        val search = start.findViewById<EditText>(R.id.tvSearchToolbar)
        "flex".forEach { search.append(it.toString()) }                          // typed key by key
        // Waits for the brand list's adapter, which appears once the search has replied. The
        // product list is read right after, so it must be filled by then.
        waitUntil { (App.shown(start) as? SearchProductsFragment)?.view?.findViewById<RecyclerView>(R.id.rvSearchBrand)?.adapter != null }
        val results = App.shown(start)!!.requireView()
        val products = results.findViewById<RecyclerView>(R.id.rvSearchProducts)
        assertEquals(3, products.adapter!!.itemCount)                             // Flexi's three products
        // The first product row opens ProductDetailActivity with FL2001 as itemSKU.
        App.row(products, 0).findViewById<View>(R.id.llItemContainer).performClick()
        val detail = shadowOf(start).nextStartedActivity
        assertEquals(ProductDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("FL2001", detail.getStringExtra("itemSKU"))

        // Tapping the Flexi text in the first brand row opens the product list for that brand. The
        // list is titled Flexi and reports 3 products.
        App.find(App.row(results.findViewById(R.id.rvSearchBrand), 0), "Flexi")!!.performClick()
        waitUntil { App.shown(start) is ProductListFragment && App.texts(start.window.decorView).contains("3 productos") }
        assertEquals("Flexi", start.findViewById<TextView>(R.id.tvListTitle).text.toString())
    }

    @Test
    fun afterTabSwitchesOneSearchOpensAndEnterOpensTheProductListAlone() {
        val start = App.launch()
        App.tab(start, R.id.nav_categories)                                       // each switch prepares the menu again
        App.tab(start, R.id.nav_home)
        // settle waits until no server call is in flight and the looper is idle, so the work from
        // both tab switches is done before typing.
        TestHost.settle()
        val search = start.findViewById<EditText>(R.id.tvSearchToolbar)
        // The trailing newline acts as Enter. Enter goes straight to the product list rather than
        // the suggestions.
        search.setText("flexi\n")                                                // Enter
        waitUntil { App.shown(start) is ProductListFragment }
        // Settling and then asserting again checks that nothing arriving later replaced the list
        // with a search screen.
        TestHost.settle()
        assertTrue(App.shown(start) is ProductListFragment)

        "flex".forEach { search.append(it.toString()) }
        // Typing again opens the suggestions. Once settled, exactly one SearchProductsFragment may
        // be attached, even after the repeated menu preparation from the tab switches.
        waitUntil { App.shown(start) is SearchProductsFragment }
        TestHost.settle()
        assertEquals(1, start.supportFragmentManager.fragments.count { it is SearchProductsFragment })
    }

    @Test
    fun theHomeTabReturnsFromTheListThatTheBagsGoShoppingOpens() {
        val start = App.launch()
        // The toolbar cart opens ShoppingBagActivity. Its go-shopping button starts a new
        // StartActivity showing a product list, and the home tab there must bring back the
        // dashboard.
        start.findViewById<View>(R.id.imgCart).performClick()
        val bag = TestHost.follow(start, ShoppingBagActivity::class.java)
        bag.findViewById<View>(R.id.btnGoShopping).performClick()
        val list = TestHost.follow(bag, StartActivity::class.java)
        waitUntil { App.shown(list) is ProductListFragment }
        App.tab(list, R.id.nav_home)
        waitUntil { App.shown(list) is DashboardFragment }
    }

    @Test
    fun theStoresTabMarksTheStoresAndTellsAboutOne() {
        // Location and phone-call permissions are granted first, so the stores tab can show the
        // map and the call icon can start ACTION_CALL.
        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE)
        val start = App.launch()
        App.tab(start, R.id.nav_stores)
        var map: GoogleMap? = null
        waitUntil { App.shown(start) is StoresFragment }
        (App.shown(start)!!.childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        waitUntil { map != null && map!!.markers.isNotEmpty() }
        // Only titled markers are counted as stores. The map also holds untitled markers, and the
        // check further down relies on one sitting at each store's position.
        val titled = map!!.markers.filter { it.title != null }
        assertEquals(5, titled.size)

        // Clicking a marker opens an info view that shows the store title. The title's parent
        // gives a root from which the share and call icons are found.
        map!!.performMarkerClick(titled[0])
        waitUntil { App.find(start.window.decorView, titled[0].title!!) != null }
        val info = App.find(start.window.decorView, titled[0].title!!)!!.parent as View
        info.rootView.findViewById<ImageView>(R.id.ivContactShare).performClick()
        // Sharing starts a chooser whose EXTRA_INTENT carries text that begins with the store
        // title and a phone line.
        val share = shadowOf(start).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith(titled[0].title + "\nTeléfono: "))
        info.rootView.findViewById<ImageView>(R.id.ivContactCall).performClick()
        assertEquals(Intent.ACTION_CALL, shadowOf(start).nextStartedActivity.action)

        // the untitled marker at each store's spot tells about that store too
        val untitled = map!!.markers.first { it.title == null && it.position != titled[0].position }
        map!!.performMarkerClick(untitled)
        // single requires exactly one titled marker at that position, and that store's title must
        // then show on screen.
        waitUntil { App.find(start.window.decorView, titled.single { it.position == untitled.position }.title!!) != null }
    }

    @Test
    fun theAccountOffersLoginThenShowsTheCustomerAndLogsOut() {
        var start = App.launch()
        App.tab(start, R.id.nav_account)
        waitUntil { App.shown(start) is AccountFragment }
        // While signed out, the account's button reads Iniciar sesión and starts LoginActivity.
        val signIn = start.findViewById<Button>(R.id.btnCloseSesion)
        assertEquals("Iniciar sesión", signIn.text.toString())
        signIn.performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(start).nextStartedActivity.component!!.className)

        TestHost.signIn()
        // A new StartActivity is launched after signing in, so the account tab loads the signed-in
        // customer.
        start = App.launch()
        App.tab(start, R.id.nav_account)
        waitUntil { start.findViewById<ImageView>(R.id.imgCalzapay)?.let { it.visibility == View.VISIBLE && it.isEnabled } == true }
        waitUntil { start.findViewById<TextView>(R.id.tvUserName).text.toString() == "María" }
        var points = JSONObject()
        // The image is tapped on each pass because the calzaPay extra has no balance until the
        // points have loaded. Each tap starts a new intent, which is read at once.
        waitUntil {                                                                     // the points, once loaded
            start.findViewById<ImageView>(R.id.imgCalzapay).performClick()
            points = JSONObject(shadowOf(start).nextStartedActivity.getStringExtra("calzaPay")!!)
            points.has("balance")
        }
        assertEquals("350.0", points.getString("balance"))

        // Logging out starts StartActivity with goShopping false, clears the session's active
        // flag, and finishes the current activity.
        waitUntil { start.findViewById<Button>(R.id.btnCloseSesion).isEnabled }
        start.findViewById<Button>(R.id.btnCloseSesion).performClick()                  // log out
        val next = shadowOf(start).nextStartedActivity
        assertEquals(StartActivity::class.java.name, next.component!!.className)
        assertFalse(next.getBooleanExtra("goShopping", true))
        assertFalse(session().getIsActive())
        assertTrue(start.isFinishing)
    }
}
