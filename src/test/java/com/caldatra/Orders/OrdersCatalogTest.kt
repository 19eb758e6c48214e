/*
 * Exercises the account screens for orders, tracking and catalogues, each started directly and
 * checked against the server through admin() and Ui.server. The tests expect the data after
 * Ui.reset to hold two orders and one catalogue. Screens that start others are followed with
 * follow and unwound with back. Permissions for location, camera and storage are granted before
 * every test.
 */
package com.caldatra.Orders

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.RatingBar
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caldatra.Activities.AccountOptions.Catalogues.CatalogsActivity
import com.caldatra.Activities.AccountOptions.Catalogues.CatalogsListActivity
import com.caldatra.Activities.AccountOptions.Orders.OrderDetailActivity
import com.caldatra.Activities.AccountOptions.Orders.OrderTrackingActivity
import com.caldatra.Activities.AccountOptions.Orders.OrdersActivity
import com.caldatra.Network.AdminServices
import com.caldatra.Network.RetrofitClient
import com.caldatra.R
import com.caldatra.TestHost
import com.caldatra.TestHost.app
import com.caldatra.TestHost.start
import com.caldatra.TestHost.follow
import com.caldatra.TestHost.waitUntil
import com.caldatra.Orders.Ui.back
import com.caldatra.Orders.Ui.row
import com.caldatra.Orders.Ui.texts
import com.caldatra.Orders.Ui.waitSnack
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.ixtetec.Activities.AccountOptions.Catalogs.NewCatalogActivity
import com.ixtetec.Activities.AccountOptions.Orders.RateServiceActivity
import com.ixtetec.Activities.AccountOptions.Orders.TrackingActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Orders, tracking and catalogues, started as AccountFragment starts them. */
@RunWith(RobolectricTestRunner::class)
class OrdersCatalogTest {
    @After fun tearDown() = Ui.restore()

    @Before fun setUp() {
        Ui.reset()
        // Granting these up front lets the map and gallery screens run without permission prompts.
        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun admin() = RetrofitClient.buildService(AdminServices::class.java, app)

    private fun rv(a: Activity, id: Int) = a.findViewById<RecyclerView>(id)

    @Test
    fun ordersDetailAndFolioCheck() {
        val orders = start(OrdersActivity::class.java)
        // Waits until both seeded orders are listed.
        waitUntil { rv(orders, R.id.rvMyOrders).adapter?.itemCount == 2 }
        val first = texts(row(rv(orders, R.id.rvMyOrders), 0))
        // The first row's text must contain exactly one of the two seeded folios, and that folio
        // is then checked in the detail.
        val folio = listOf("CLD000101", "CLD000102").single { first.contains(it) }
        row(rv(orders, R.id.rvMyOrders), 0).findViewById<android.view.View>(R.id.rlOrderContainer).performClick()
        val detail = follow(orders, OrderDetailActivity::class.java)
        waitUntil { detail.findViewById<TextView>(R.id.tvOrderFolio).text.isNotEmpty() }
        assertTrue(detail.findViewById<TextView>(R.id.tvAddress).text.contains("Av. Coyoacán"))
        waitUntil { (rv(detail, R.id.rvProducts).adapter?.itemCount ?: 0) > 0 }
        // The detail folio must contain the last three characters of the listed folio, for example
        // "101".
        assertTrue(detail.findViewById<TextView>(R.id.tvOrderFolio).text.contains(folio.takeLast(3)))

        // The tracking button opens a dialog that asks for a folio.
        orders.findViewById<android.view.View>(R.id.rlTrackingButton).performClick()
        val dialog = Ui.dialog()
        dialog.findViewById<EditText>(R.id.etFolio).setText("CLD999999")
        dialog.findViewById<Button>(R.id.btnSend).performClick()
        // An unknown folio gives a snack, and the dialog stays open for a second try.
        waitSnack(orders, "El folio de la compra no es válido")
        dialog.findViewById<EditText>(R.id.etFolio).setText("CLD000101")
        dialog.findViewById<Button>(R.id.btnSend).performClick()
        // A valid folio opens OrderTrackingActivity with the folio as its "folio" extra.
        assertEquals("CLD000101", follow(orders, OrderTrackingActivity::class.java).intent.getStringExtra("folio"))
    }

    @Test
    fun trackingSteps() {
        val tracking = start(OrderTrackingActivity::class.java) { putExtra("folio", "CLD000101") }
        // The expected step names come straight from the server's first shipping method.
        val steps = runBlocking { admin().getOrderTrackingDetail("CLD000101").await() }
            .shippingMethods[0].statusArray.map { it.name }
        waitUntil { rv(tracking, R.id.rvTackingShippingMethod).adapter?.itemCount == 1 }
        assertEquals("CLD000101", tracking.findViewById<TextView>(R.id.tvOrderFolio).text.toString())
        val pipeline = row(rv(tracking, R.id.rvTackingShippingMethod), 0).findViewById<RecyclerView>(R.id.rvOrderPipeline)
        assertTrue(steps.isNotEmpty())
        // Each pipeline row, with its text trimmed, must match the server's step name at the same
        // position.
        assertEquals(steps, steps.indices.map { texts(row(pipeline, it)).trim() })
    }

    @Test
    fun liveTrackingAndRating() {
        val tracking = start(TrackingActivity::class.java) { putExtra("folio", "CLD000102") }
        var map: GoogleMap? = null
        (tracking.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        waitUntil { tracking.findViewById<TextView>(R.id.tvDealerName).text.startsWith("Repartidor") }
        // Waits up to 30000 for both markers to appear on the map.
        waitUntil(30000) { map?.markers?.size == 2 }                                // the server's `tracking`: dealer + home pins
        Ui.server("/_test/orders/CLD000102/advance", post = true)                  // `pipeline` 4: delivered
        // After the order advances, the screen opens the rating screen by itself.
        val rate = follow(tracking, RateServiceActivity::class.java)
        rate.findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        rate.findViewById<EditText>(R.id.etComments).setText("Muy amable")
        rate.findViewById<Button>(R.id.btnAccept).performClick()
        back(rate, tracking)
        assertEquals(4, Ui.server("/_test/orders/CLD000102")["rating"].asInt)
        // The tracking screen must return the saved-rating message as its result.
        assertEquals("Se ha guardado la calificación de su repartidor.", shadowOf(tracking).resultIntent.getStringExtra("message"))
    }

    @Test
    fun catalogueOpenRemoveShareDownloadDelete() {
        val list = start(CatalogsListActivity::class.java)
        waitUntil { rv(list, R.id.rvCatalogueList).adapter?.itemCount == 1 }
        row(rv(list, R.id.rvCatalogueList), 0).findViewById<android.view.View>(R.id.rlCatalogueContainer).performClick()
        val cat = follow(list, CatalogsActivity::class.java)
        val products = rv(cat, R.id.rvCatalogue)
        waitUntil { products.adapter?.itemCount == 3 }
        // The list must shrink from three products to two.
        row(products, 0).findViewById<android.view.View>(R.id.imgDelete).performClick()     // remove a product
        waitUntil { products.adapter?.itemCount == 2 }

        shadowOf(cat).clickMenuItem(R.id.navCopyLink)
        // Copying the link puts it on the clipboard. The link must end with this catalogue's
        // download path.
        val link = (app.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(link.endsWith("/api/catalogs/a3c9e1f0-7b2d-4c55-9e8a-1d2f3b4c5d6e/download"))
        shadowOf(cat).clickMenuItem(R.id.navShare)
        // Sharing starts a chooser that wraps the real intent in EXTRA_INTENT. The shared text
        // must contain the copied link.
        assertTrue(shadowOf(cat).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains(link))
        shadowOf(cat).clickMenuItem(R.id.navDownloadPDF)
        // Downloading must queue a DownloadManager request for that same link.
        val request = shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(0)
        assertEquals(link, shadowOf(request).uri.toString())
        val pdf = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(link).build()).execute().body!!.bytes()
        // The first four bytes of any PDF file are "%PDF", so this confirms the link serves a PDF.
        assertEquals("%PDF", String(pdf, 0, 4))                                          // what the download lands

        shadowOf(cat).clickMenuItem(R.id.navDelete)
        Ui.dialog().findViewById<Button>(R.id.btnAccept).performClick()
        back(cat, list)
        // The list is hidden once no catalogue is left, and the server must also report none.
        waitUntil { rv(list, R.id.rvCatalogueList).visibility != android.view.View.VISIBLE }
        assertEquals(0, runBlocking { admin().getCatalogues().await() }.size)
    }

    /** Picks a picture from the gallery for the cover (0) or back cover (1). */
    private fun pickCover(screen: NewCatalogActivity, side: Int) {
        // side 0 opens the front cover picker and any other value opens the back cover picker.
        screen.findViewById<android.view.View>(if (side == 0) R.id.llCatalogFront else R.id.llCatalogBack).performClick()
        Ui.dialog().findViewById<android.view.View>(R.id.optionGallery).performClick()
        val pick = shadowOf(screen).nextStartedActivityForResult
        // Each side gets its own file, so the two covers do not overwrite each other.
        val png = File(app.cacheDir, "cover$side.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // The picked image is returned to the screen as if the gallery had answered.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
    }

    @Test
    fun newCatalogueByProductCodes() {
        val list = start(CatalogsListActivity::class.java)
        waitUntil { rv(list, R.id.rvCatalogueList).adapter?.itemCount == 1 }
        list.findViewById<android.view.View>(R.id.btnAddCatalogue).performClick()
        val screen = follow(list, NewCatalogActivity::class.java)
        screen.findViewById<EditText>(R.id.tvCatalogueName).setText("Ofertas de invierno")
        pickCover(screen, 0); pickCover(screen, 1)
        screen.findViewById<android.view.View>(R.id.rbList).performClick()
        TestHost.choose(screen.findViewById(R.id.spnPages), 2)                        // 3 per page
        TestHost.choose(screen.findViewById(R.id.spnOrderBy2), 1)                     // Precio: menor a mayor
        screen.findViewById<android.view.View>(R.id.btnAddProduct).performClick()
        val codes = Ui.dialog()
        // Each code is typed and added in turn, through the same dialog.
        for (code in listOf("AN1001", "PR3002")) {
            codes.findViewById<EditText>(R.id.tvProductCode).setText(code)
            codes.findViewById<Button>(R.id.btnAdd).performClick()
        }
        // Closing the dialog returns to the form, which is then saved with btnAdd.
        codes.dismiss()
        waitUntil { true }
        screen.findViewById<Button>(R.id.btnAdd).performClick()
        back(screen, list)
        // Two rows means the seeded catalogue plus the new one.
        waitUntil { rv(list, R.id.rvCatalogueList).adapter?.itemCount == 2 }
        val cfg = runBlocking {
            // Finds the new catalogue's uuid by its name, then reads its configuration.
            admin().getCatalogueDetail(admin().getCatalogues().await().single { it.name == "Ofertas de invierno" }.uuid).await()
        }.configs!!
        // The spinner, radio and code choices must arrive as these stored values, and both covers
        // must have uploaded URLs.
        assertEquals("priceLowToHight", cfg.order)
        assertEquals("list", cfg.catalogPresentation)
        assertEquals("3", cfg.productsPerPage)
        assertEquals(listOf("AN1001", "PR3002"), cfg.productsCodes)
        assertTrue(cfg.coverImageUrl.isNotEmpty() && cfg.backCoverImageUrl.isNotEmpty())
    }
}
