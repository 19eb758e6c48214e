/*
 * Robolectric tests drive the product detail screen and the screens it starts (image zoom, stock
 * in stores with its list and map, the cart sheet, the review form), then check the outcome on
 * screen and again on the server. Each test begins from the state Screens.started leaves: a server
 * reset, an empty inactive session and the instance settings. detail() opens the screen by SKU and
 * waits for its lists, pickSize taps a size row, and TestHost.follow picks up the activity a tap
 * started. Server state is read back through the same AdminServices client the app builds, awaited
 * with runBlocking, so cart and review writes made by the UI are confirmed independently of the
 * UI.
 */
package com.caldatra.Shop

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.Spinner
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.caldatra.Activities.OnBoarding.LoginActivity
import com.caldatra.Activities.Shopping.ImageZoomActivity
import com.caldatra.Shop.Screens.count
import com.caldatra.Shop.Screens.open
import com.caldatra.Shop.Screens.rows
import com.caldatra.Shop.Screens.shown
import com.caldatra.Shop.Screens.snackShows
import com.caldatra.Shop.Screens.text
import com.caldatra.Network.AdminServices
import com.caldatra.Network.RetrofitClient
import com.caldatra.R
import com.caldatra.TestHost
import com.caldatra.TestHost.follow
import com.caldatra.TestHost.waitUntil
import com.caldatra.Utils.Session
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ixtetec.Activities.Products.AddReviewActivity
import com.ixtetec.Activities.Products.ProductDetailActivity
import com.ixtetec.Activities.Products.StockActivity
import com.ixtetec.Fragments.ReDesign.Stock.StockListFragment
import com.ixtetec.Fragments.ReDesign.Stock.StockMapFragment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Product detail, add to cart, stock in stores, write a review. */
@RunWith(RobolectricTestRunner::class)
class ProductDetailTest {
    /**
     * The application instance every test shares; it is used for the session, the package manager
     * and the external files directory.
     */
    private val app = TestHost.app

    /**
     * Runs before every test, so server data and the session are the same at the start of each
     * one.
     */
    @Before
    fun setUp() = Screens.started()

    /**
     * Builds a service with the app's own client factory on each call; tests use it only to read
     * what the UI wrote.
     */
    private fun server() = RetrofitClient.buildService(AdminServices::class.java, app)

    /** The detail as the home page, search and the lists open it. */
    private fun detail(sku: String): ProductDetailActivity {
        // The SKU goes in as the "itemSKU" String extra; Screens.open puts only String, Int and
        // Boolean values.
        val a = open(ProductDetailActivity::class.java, "itemSKU" to sku)
        // count gives -1 while a list or its adapter is missing, so this waits until both lists
        // exist and have rows; pickSize and the later asserts rely on the size rows being there.
        waitUntil { a.count(R.id.rvSizesProduct) > 0 && a.count(R.id.rvFeatures) > 0 }
        return a
    }

    /** Taps a size as the list shows it ("26 MX": the label with its line break). */
    private fun pickSize(a: ProductDetailActivity, size: String) = rows(a.findViewById(R.id.rvSizesProduct))
        .map { it.findViewById<CheckBox>(R.id.cbFilter) }.first { it.text.toString().replace("\n", " ") == size }.performClick()

    @Test
    fun detailShowsTheProductItsChoicesAndOpensTheZoom() {
        // Sets the zip code and municipality before the screen opens; the delivery line is
        // expected to show them as the municipality followed by the zip code in parentheses.
        Session().apply { init(app); setZipCode("03100"); setMunicipalityName("Benito Juárez") }
        val a = detail("AN1001")
        // Reviews and colours are waited on separately because they are not part of detail()'s
        // condition.
        waitUntil { a.count(R.id.rvReviews) == 2 && a.count(R.id.rvProductsColors) == 3 }
        assertEquals("Andrea Tenis urbano blanco", a.text(R.id.tvProductName))
        assertEquals("$799", a.text(R.id.tvProductPrice))
        // The credit line's numbers agree: 10 payments of $104.90 make $1,049, against a cash
        // price of $799.
        assertEquals("Desde $104.90 quincenales\n(paga $1,049 en 10 quincenas)", a.text(R.id.tvCreditDescription))
        // Only the start is compared, so the wording after the points figure may vary.
        assertTrue(a.text(R.id.tvBluePoints).startsWith("Gana 39 "))
        assertEquals("4.5", a.text(R.id.tvProductRating))
        assertEquals(6, a.count(R.id.rvFeatures))
        assertEquals(1, a.count(R.id.rvTagsProduct))
        assertEquals("Benito Juárez (03100)", a.text(R.id.deliveryCity))

        // Size labels carry a line break, so "26 MX" matches a label shown on two lines.
        pickSize(a, "26 MX")
        // One tap on plus raises the quantity from 1 to 2, as the next asserts show.
        a.findViewById<ImageView>(R.id.btnAddQuantity).performClick()
        assertEquals("26 MX", a.text(R.id.tvSizeSelected))
        assertEquals("2", a.text(R.id.tvQuantity))
        // Polled rather than read once, so the delivery text may be set after the size and
        // quantity taps.
        waitUntil { a.text(R.id.tvDaysDelivery) == "Recíbelo hoy con entrega express" }

        // Taps the image on the pager's first page; follow then returns the activity that tap
        // started.
        a.findViewById<ViewPager>(R.id.mPager).getChildAt(0).findViewById<ImageView>(R.id.imgCurrentImage).performClick()
        val zoom = follow(a, ImageZoomActivity::class.java)
        // The zoom screen's pager holds three pages.
        assertEquals(3, zoom.findViewById<ViewPager>(R.id.mPager).adapter!!.count)
    }

    @Test
    fun addToCartNeedsASizeThenTheServerCartAndTheSheetShowTheItem() {
        // Signs in before the screen opens, so the add goes to the signed-in customer's cart read
        // back below.
        TestHost.signIn()
        val a = detail("AN1002")
        // Without a size, the add only shows the emptySizeValidation snackbar; the server cart
        // below holds one line, which confirms that nothing was added here.
        a.findViewById<ImageView>(R.id.btnAddShoppingCart).performClick()
        snackShows(a, a.getString(R.string.emptySizeValidation))

        pickSize(a, "27 MX")
        a.findViewById<ImageView>(R.id.btnAddShoppingCart).performClick()
        // The safe cast keeps waiting while the latest dialog is absent or of another type,
        // instead of failing.
        waitUntil { (ShadowDialog.getLatestDialog() as? BottomSheetDialog)?.isShowing == true }
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals("Tenis urbano negro", sheet.findViewById<TextView>(R.id.tvProductName).text.toString())
        assertEquals("Cantidad: 1", sheet.findViewById<TextView>(R.id.tvProductQuantity).text.toString())
        // The service returns a deferred value, so runBlocking awaits it on the test thread.
        val cart = runBlocking { server().getShoppingCart().await() }
        // Exactly one cart line, AN1002 with quantity 1; selection is assumed present.
        assertEquals(listOf("AN1002" to 1), cart.products.map { it.code to it.selection!!.quantity })
        // The toolbar badge must both read "1" and be visible.
        waitUntil { a.text(R.id.badge_textView) == "1" && a.shown(R.id.badge_textView) }
    }

    @Test
    fun stockListsTheStoresNearestFirstAndTheMapCallsAndShares() {
        // Puts the device at a fixed position, so the stores can be expected in order of distance,
        // the nearer one first.
        TestHost.deviceAt(19.3498, -99.1762)
        // Granted beforehand; the call tap below is then expected to start a tel: intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        val a = detail("AN1001")
        a.findViewById<TextView>(R.id.btnShowLocations).performClick()          // no size chosen: the first available (25 has none)
        val stock = follow(a, StockActivity::class.java)
        // With no size picked on the detail, the stock screen preselects the first size that has
        // stock.
        assertEquals("26 MX", stock.findViewById<Spinner>(R.id.spnSizes).selectedItem)

        // Two stores carry that size.
        waitUntil { stock.count(R.id.rvStoreStock) == 2 }
        val names = rows(stock.findViewById(R.id.rvStoreStock)).map { it.findViewById<TextView>(R.id.tvStoreName).text.toString() }
        assertEquals(listOf("Shoe Store Coyoacán", "Shoe Store Centro"), names)
        val list = stock.supportFragmentManager.fragments.first { it is StockListFragment } as StockListFragment
        assertEquals(stock.allSizes, list.allSizes)                               // each size once, as its label

        // The map arrives through an asynchronous callback, so it stays null until then and the
        // markers are polled.
        var map: GoogleMap? = null
        (stock.supportFragmentManager.fragments.first { it is SupportMapFragment } as SupportMapFragment).getMapAsync { map = it }
        waitUntil { map?.markers?.size == 2 }
        // Picks the marker by its latitude, which belongs to the Centro store that the panel then
        // names.
        map!!.performMarkerClick(map!!.markers.first { it.position.latitude == 19.4343 })
        val panel = stock.supportFragmentManager.fragments.first { it is StockMapFragment }.requireView()
        // endsWith allows text before the store name.
        assertTrue(panel.findViewById<TextView>(R.id.tvStoreName).text.endsWith("Shoe Store Centro"))
        panel.findViewById<ImageView>(R.id.btnCall).performClick()
        // nextStartedActivity removes each intent as it is read, so the call intent is read before
        // the share intent.
        assertEquals("tel:5550001001", shadowOf(stock).nextStartedActivity.dataString)
        panel.findViewById<ImageView>(R.id.btnShare).performClick()
        // Sharing goes through a chooser; its EXTRA_INTENT extra carries the actual share intent.
        val shared = shadowOf(stock).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Shoe Store Centro\nTeléfono: 5550001001"))
    }

    @Test
    fun theStockInStoresIsListedAgainWhenTheScreenIsRecreated() {
        TestHost.deviceAt(19.3498, -99.1762)
        val a = detail("AN1001")
        a.findViewById<TextView>(R.id.btnShowLocations).performClick()
        // Builds the stock screen from the intent the detail started, through a controller,
        // because recreate needs one; follow would only return the activity.
        val stock = Robolectric.buildActivity(StockActivity::class.java, shadowOf(a).nextStartedActivity).setup()
        waitUntil { stock.get().count(R.id.rvStoreStock) == 2 }
        stock.recreate()                                                         // as on a rotation
        // get() returns the new instance after recreation, whose list must fill again with the
        // same two stores.
        waitUntil { stock.get().count(R.id.rvStoreStock) == 2 }
    }

    /**
     * Native graphics, so the bitmap created and compressed below writes real JPEG data whose size
     * the server can report.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aSignedInReviewWithAPhotoIsKeptAndShownSignedOutGoesToLogin() {
        // No signIn yet: Screens.started left an inactive session with an empty token.
        val out = detail("AN1003")
        out.findViewById<Button>(R.id.btnAddReview).performClick()
        // follow expects the review button of a signed-out user to start LoginActivity.
        follow(out, LoginActivity::class.java)

        TestHost.signIn()
        // Camera and storage permissions are granted up front, so the photo flow is not held up by
        // permission requests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val a = detail("AN1003")
        // count is -1 until the list exists, so this waits only for the list, which may hold zero
        // reviews.
        waitUntil { a.count(R.id.rvReviews) >= 0 }
        // The review count before saving, compared after a reload at the end.
        val before = a.count(R.id.rvReviews)
        a.findViewById<Button>(R.id.btnAddReview).performClick()
        val review = follow(a, AddReviewActivity::class.java)
        // Registers an activity for ACTION_IMAGE_CAPTURE, so the camera intent resolves.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        review.findViewById<Button>(R.id.btnAddPhoto).performClick()
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<View>(R.id.optionCamera)!!.performClick()
        // The review screen created exactly one file in the Pictures folder for the camera's
        // output; single() fails on none or on more than one.
        val shot = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.single()
        // Writes a 40 by 20 JPEG into that file, as a camera would.
        shot.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Returns RESULT_OK for the intent the review screen started for a result.
        shadowOf(review).receiveResult(shadowOf(review).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        review.findViewById<RatingBar>(R.id.library_normal_ratingbar).rating = 4f
        review.findViewById<EditText>(R.id.etReviewTitle).setText("Buen color")
        review.findViewById<EditText>(R.id.etReviewMessage).setText("El rosa es como en la foto.")
        review.findViewById<Button>(R.id.btnSaveReview).performClick()
        // The review screen finishes after saving.
        waitUntil { review.isFinishing }
        // Hands the review screen's result code back to the detail, which then shows the saved
        // snackbar.
        shadowOf(a).receiveResult(review.intent, shadowOf(review).resultCode, null)
        snackShows(a, "Se ha guardado tu calificación")

        // Reads the reviews back from the server and picks the new one by its title.
        val kept = runBlocking { server().getProductReviews("AN1003").await() }.comments.first { it.title == "Buen color" }
        assertEquals(4f, kept.rating)
        // One photo, with the size of the bitmap written above.
        assertEquals(listOf(40 to 20), kept.photos.map { it.width to it.height })
        // A fresh detail reloads the reviews, so the list grows by exactly one.
        val again = detail("AN1003")
        waitUntil { again.count(R.id.rvReviews) == before + 1 }
    }
}
