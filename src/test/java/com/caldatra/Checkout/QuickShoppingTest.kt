/*
 * Exercises QuickShoppingActivity from the intent a buy-now tap builds, through delivery choice,
 * payment method, coupon and points, the vale checks, the card and bank page, and the invoice
 * dialog. Most tests end by following the screen to ThankYouPageDesign, reading the folio it shows
 * and fetching that order from the server's test hooks. Their assertions therefore check what was
 * stored, not only what was displayed. settle is the common wait: after each click or spinner
 * choice it lets pending work finish and waits for the progress bar to leave. The Geocoder is
 * shadowed by NoMatchGeocoder, and home-delivery tests pass through the map confirmation after
 * confirming.
 */
package com.caldatra.Checkout

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.caldatra.Activities.ConfirmShopping.BankConfirmActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import com.caldatra.Activities.Checkout.QuickShoppingActivity
import com.caldatra.Activities.Shopping.ReDesign.ThankYouPageDesign
import com.caldatra.R
import com.caldatra.TestHost
import com.caldatra.Orders.NoMatchGeocoder
import com.google.android.gms.maps.model.LatLng
import com.ixtetec.Activities.ConfirmShopping.ConfirmAddressMap
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** Buy now: QuickShoppingActivity as ixtetec ProductDetailActivity starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NoMatchGeocoder::class])
class QuickShoppingTest {
    /**
     * freshStart resets server data and signs the customer in, so each test begins from the same
     * stock, carts and orders.
     */
    @Before
    fun setUp() = freshStart()

    /** The intent of ProductDetailActivity's "Comprar ahora" (btnGoToPayment) with a size chosen. */
    private fun buyNow(sku: String = "AN1001", size: Float = 26f, quantity: Int = 1): QuickShoppingActivity {
        // selectedArticle joins the SKU with ten times the size, rounded: 26f gives 260, so the
        // default article is AN1001-260.
        val intent = Intent(TestHost.app, QuickShoppingActivity::class.java)
            .putExtra("itemSKU", sku).putExtra("itemName", "Tenis urbano blanco")
            .putExtra("selectedArticle", "$sku-${Math.round(size * 10)}").putExtra("itemSize", size)
            .putExtra("itemQuantity", quantity).putExtra("isLocal", false)
            .putExtra("productRestricted", false).putExtra("clickcollect", false)
        // Returns only after the size label has text and the screen has settled, so each test
        // starts with the screen's initial loading finished.
        return Robolectric.buildActivity(QuickShoppingActivity::class.java, intent).setup().get()
            .also { TestHost.waitUntil { text(it, R.id.tvProductSize).isNotEmpty() }; settle(it) }
    }

    /** Lets the screen's coroutines and server calls run until none is in flight and its progress bar is gone. */
    private fun settle(screen: Activity) {
        TestHost.settle()
        // The progress bar check follows TestHost.settle, so a screen that still shows its bar is
        // waited on further.
        TestHost.waitUntil { screen.findViewById<ProgressBar>(R.id.progressBar).visibility != View.VISIBLE }
    }

    private fun choose(screen: Activity, spinner: Int, item: String) {
        val s = screen.findViewById<Spinner>(spinner)
        // Spinner items arrive after the screen loads, so this waits until the adapter exists and
        // holds an item equal to the wanted text before selecting it.
        TestHost.waitUntil { s.adapter != null && (0 until s.adapter.count).any { s.adapter.getItem(it) == item } }
        TestHost.choose(s, item)
        settle(screen)
    }

    private fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()
    private fun type(screen: Activity, id: Int, value: String) = screen.findViewById<EditText>(id).setText(value)
    /**
     * Returns performClick's result, after the screen has settled.
     */
    private fun click(screen: Activity, id: Int) = screen.findViewById<View>(id).performClick().also { settle(screen) }

    /** Confirms; [bill] answers "¿Desea facturar su pedido?" (Sí = btnCancel, No = btnAccept, as QuickShopping lays them out). */
    private fun confirm(screen: Activity, bill: Boolean? = false) {
        // without the question, no settling: a snackbar it shows must not time out before it is read
        if (bill == null) return screen.findViewById<View>(R.id.btnConfirm).performClick().let { }
        click(screen, R.id.btnConfirm)
        // The answer button is taken from the latest AlertDialog, so this depends on the invoice
        // question being the last dialog shown.
        if (bill != null) ShadowAlertDialog.getLatestAlertDialog().findViewById<Button>(if (bill) R.id.btnCancel else R.id.btnAccept).performClick()
    }

    /** ConfirmAddressMap, which a home delivery opens: "my location", a tap on the map, "Confirmar"; the point goes back. */
    private fun confirmAddressOnMap(screen: Activity) {
        TestHost.deviceAt(19.3498, -99.1762)
        // The device sits at 19.3498, -99.1762 while the pin is dropped at 19.3501, -99.1765; the
        // home-delivery test asserts latitude 19.3501, showing the tapped point and not the device
        // position is saved.
        TestHost.pinOnMap(screen, 19.3498, LatLng(19.3501, -99.1765))
    }

    /** The order ThankYouPageDesign shows, as the server holds it. */
    private fun thankYou(screen: Activity): com.google.gson.JsonObject {
        val thanks = TestHost.follow(screen, ThankYouPageDesign::class.java)
        TestHost.waitUntil { text(thanks, R.id.tvOrderFolio).startsWith("Folio: ") }
        // The label reads "Folio: " followed by the folio; with the prefix removed, the folio
        // becomes the path under /_test/orders.
        return server("/orders/" + text(thanks, R.id.tvOrderFolio).removePrefix("Folio: "))
    }

    @Test
    fun buyNowHomeDeliveryWithOxxoPlacesTheOrderAndShowsItsFolio() {
        // Quantity 2 travels through the intent extra and is checked on the order's first line.
        val screen = buyNow(quantity = 2)
        assertEquals("Talla: 26.0", text(screen, R.id.tvProductSize))
        choose(screen, R.id.spnPaymentMethod, "OXXO Pay")
        assertEquals("Entrega express (\$149)", text(screen, R.id.tvShippingCost)) // zip 03100 has express delivery
        confirm(screen)

        confirmAddressOnMap(screen)
        val order = thankYou(screen)
        assertEquals("OXXO Pay", order["paymentName"].asString)
        assertEquals(2, order["lines"].asJsonArray[0].asJsonObject["quantity"].asInt)
        assertEquals(4, order["shippingMethodId"].asInt)
        assertEquals("03100", order["address"].asJsonObject["zip"].asString)
        assertEquals(19.3501, order["address"].asJsonObject["lat"].asDouble, 1e-6) // the point confirmed on the map
    }

    @Test
    fun clickAndCollectPicksAStoreWithStockAndOrdersForPickUpThere() {
        val screen = buyNow()
        click(screen, R.id.rbClickAndCollect)
        // Each spinner is filled only after the previous choice and choose waits for its item, so
        // the order state, municipality, branch matters.
        choose(screen, R.id.spnClickAndCollectState, "Ciudad de México")
        choose(screen, R.id.spnClickAndCollectMunicipality, "Ciudad de México")
        choose(screen, R.id.spnClickAndCollectBranch, "Shoe Store Coyoacán")
        assertEquals("Shoe Store Coyoacán", text(screen, R.id.tvStoreName))
        // The map camera must be centred on the branch latitude once the branch is chosen.
        assertEquals(19.3498, screen.mMap.cameraPosition.target.latitude, 1e-6)

        // the Google Maps link, with Maps installed
        val maps = ComponentName("com.google.android.apps.maps", "Maps")
        // Robolectric resolves no activity for the link unless one is registered, so a Maps
        // activity with an https VIEW filter is added before the tap.
        shadowOf(screen.packageManager).addActivityIfNotPresent(maps)
        shadowOf(screen.packageManager).addIntentFilterForActivity(maps,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        click(screen, R.id.tvGoogleMaps)
        // The link is a directions URL carrying the branch coordinates twice and zoom 16z;
        // nextStartedActivity returns the intent the tap sent.
        assertEquals("https://www.google.com/maps/dir//19.3498,-99.1762/@19.3498,-99.1762,16z", shadowOf(screen).nextStartedActivity.dataString)

        choose(screen, R.id.spnPaymentMethod, "OXXO Pay")
        confirm(screen)
        val order = thankYou(screen)
        // A pickup order records shipping method 3 and the branch's store code.
        assertEquals(3, order["shippingMethodId"].asInt)
        assertEquals("T002", order["storeCode"].asString)
    }

    @Test
    fun couponAndBluePointsLowerTheTotalAndGoWithTheOrder() {
        val screen = buyNow()
        click(screen, R.id.btnSetCoupon)
        // Applying the coupon with an empty field must first produce the missing-code snackbar.
        waitSnack(screen, "Debes ingresar el código del cupón")
        type(screen, R.id.tvCoupon, "ZAPATO10")
        click(screen, R.id.btnSetCoupon)
        assertEquals("\$80 (10%)", text(screen, R.id.tvDiscount))

        type(screen, R.id.etBluePointsExchange, "0")
        // Points are checked in turn: 0 is refused as not above zero, 351 as more than the wallet
        // holds, and 100 is accepted.
        click(screen, R.id.btnSetBluePoints)
        waitSnack(screen, "La cantidad de puntos debe ser mayor a 0")
        type(screen, R.id.etBluePointsExchange, "351")
        click(screen, R.id.btnSetBluePoints)
        waitSnack(screen, "No cuentas con esos puntos en tu monedero.")
        val before = text(screen, R.id.tvTotal)
        type(screen, R.id.etBluePointsExchange, "100")
        click(screen, R.id.btnSetBluePoints)
        // Once points apply, the button text turns to Quitar and the total label must differ from
        // the one read before.
        assertEquals("Quitar", text(screen, R.id.btnSetBluePoints))
        assertTrue(before != text(screen, R.id.tvTotal))

        choose(screen, R.id.spnPaymentMethod, "OXXO Pay")
        confirm(screen)
        confirmAddressOnMap(screen)
        val order = thankYou(screen)
        assertEquals("ZAPATO10", order["couponName"].asString)
        // Both the coupon name and the 100 points are expected on the stored order.
        assertEquals(100.0, order["pointsUsed"].asDouble, 0.0)
    }

    @Test
    fun confirmAsksForTheStoreAndForTheCrediValeData() {
        val screen = buyNow()
        click(screen, R.id.rbClickAndCollect)
        MainScope().launch { screen.locationsProducts() }                               // an express answer that comes after the tap
        // settle lets the late call finish before a payment method is chosen; the missing-store
        // snackbar below then shows pickup is still the selected mode.
        settle(screen)
        choose(screen, R.id.spnPaymentMethod, "OXXO Pay")                               // chosen after click & collect
        confirm(screen, bill = null)
        waitSnack(screen, "Debes seleccionar una tienda para recoger el producto")

        click(screen, R.id.rbHomeDelivery)
        choose(screen, R.id.spnPaymentMethod, "CrediVale")
        // With home delivery and the vale method, confirm reports missing fields one at a time:
        // vale folio and amount first, then the four card digits, then the photo.
        confirm(screen, bill = null)
        waitSnack(screen, "Debes ingresar los datos del CrediVale ®")
        type(screen, R.id.etFolioVale, "CV123456")
        type(screen, R.id.etAmountVale, "5000")
        confirm(screen, bill = null)
        waitSnack(screen, "Debes ingresar los últimos 4 dígitos del folio de tu credencial")
        type(screen, R.id.etFolioINE, "1234")
        confirm(screen, bill = null)
        waitSnack(screen, "Es necesario capturar imagen de Credivale") // a folio with letters is a paper vale
    }

    @Test
    fun aPaperCrediValeIsValidatedAndPaysWithItsPhoto() {
        val screen = buyNow()
        // No delivery mode is clicked, and the map step still follows confirm, as in the
        // home-delivery test.
        choose(screen, R.id.spnPaymentMethod, "CrediVale")
        type(screen, R.id.etFolioVale, "CV123456")
        type(screen, R.id.etAmountVale, "5000")
        type(screen, R.id.etFolioINE, "1234")
        // Validation must succeed before the photo step; the snackbar shows the credit available
        // for folio CV123456.
        click(screen, R.id.btnValidateCredivale)
        waitSnack(screen, "CrediVale válido. Crédito disponible: \$5,000.00")

        // the photo, from the gallery
        shadowOf(TestHost.app as android.app.Application).grantPermissions(android.Manifest.permission.CAMERA,
            android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The permissions are granted before this tap; the test then expects a dialog with a
        // gallery option.
        click(screen, R.id.btnUploadCredivale)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.optionGallery).performClick()
        // The gallery choice must start an ACTION_PICK intent, captured here so its result can be
        // returned below.
        val pick = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_PICK, pick.action)
        val photo = Uri.parse("content://media/external/images/media/7")
        // A 40 by 30 PNG is encoded in memory and registered under the content URI, so the screen
        // can open the picked photo through its content resolver.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(screen.contentResolver).registerInputStream(photo, ByteArrayInputStream(png.toByteArray()))
        // The pick result is delivered by hand with RESULT_OK and the URI as data.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, Intent().setData(photo))

        confirm(screen, bill = null) // CrediVale goes on without the invoice question
        confirmAddressOnMap(screen)
        val order = thankYou(screen)
        assertEquals("CV123456", order["valeFolio"].asString)
        // The stored order must carry the vale folio and be marked paid.
        assertTrue(order["paid"].asBoolean)
    }

    @Test
    fun anOpenPayCardPaysOnTheBankPageBeforeTheThankYouPage() {
        val screen = buyNow()
        choose(screen, R.id.spnPaymentMethod, "OpenPay")
        // The saved-cards spinner fills after the method is chosen, so the test waits for a
        // selection before reading its text.
        TestHost.waitUntil { screen.findViewById<Spinner>(R.id.spnCardsUser).selectedItem != null }
        assertEquals("MASTERCARD - 4444 / MARÍA LÓPEZ HERNÁNDEZ (Mastercard OpenPay)", screen.findViewById<Spinner>(R.id.spnCardsUser).selectedItem)
        confirm(screen)

        confirmAddressOnMap(screen)
        val bank = TestHost.follow(screen, BankConfirmActivity::class.java)
        val web = bank.findViewById<WebView>(R.id.webView)
        // The query string is dropped so the bank page's own path can be extended with /confirmar.
        val page = shadowOf(web).lastLoadedUrl.substringBefore("?")
        // "Pagar" on the bank's page answers with the summary page the WebView is sent to
        val summary = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url("$page/confirmar").build()).execute().use { it.header("Location")!! }
        // Redirects are not followed, so the Location header of the confirm request can be read;
        // that URL is given to the WebView client as a navigation, and the bank activity's result
        // is then delivered to the screen.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, summary)
        shadowOf(screen).receiveResult(bank.intent, shadowOf(bank).resultCode, shadowOf(bank).resultIntent)

        val order = thankYou(screen)
        assertEquals(9, order["paymentMethodId"].asInt)
        assertEquals(702, order["cardId"].asInt)
        assertTrue(order["deviceFingerprintId"].asString.isNotEmpty())   // the device profile went with the card
        assertTrue(order["paid"].asBoolean)
    }

    @Test
    fun theInvoiceDataChosenInTheDialogGoWithTheOrder() {
        val screen = buyNow()
        choose(screen, R.id.spnPaymentMethod, "OXXO Pay")
        confirm(screen, bill = true)
        // The tax data list appears in the dialog after the yes answer, so the wait polls the
        // latest dialog until the list is found.
        TestHost.waitUntil { ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.rvTaxtDataUser) != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<Button>(R.id.btnOk).performClick()
        // OK without a selection must be refused with a snackbar on the screen.
        waitSnack(screen, "Debe seleccionar datos para la facturación")
        val list = dialog.findViewById<RecyclerView>(R.id.rvTaxtDataUser)
        // The dialog's list is measured and laid out by hand at 1080 pixels wide so its first view
        // holder exists before it is clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.containerTaxData).performClick()
        dialog.findViewById<Button>(R.id.btnOk).performClick()

        confirmAddressOnMap(screen)
        val order = thankYou(screen)
        // The tax data entry with id 801 must end up as the bill data of the stored order.
        assertEquals(801, order["taxData"].asJsonObject["bill"].asJsonObject["id"].asInt)
    }
}
