/*
 * Drives the three checkout steps under Robolectric, StepAddressActivity then
 * StepPaymentMethodActivity then ConfirmShoppingActivity, through the helpers stepPayment, choose,
 * confirmStep and pay. Each test starts with one item put in the cart through admin(). After
 * paying, each test unwinds with back, so the order JSON ends up as the "responseOrder" result
 * extra of step 1. That extra is then given to the matching thank-you activity, and the test
 * checks the page against the user and order records read through Ui. Card-type methods go through
 * BankConfirmActivity, whose page payOnPage answers with a real HTTP call.
 */
package com.caldatra.Orders

import android.Manifest
import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caldatra.Activities.AccountOptions.Address.AddressActivity
import com.caldatra.Activities.ConfirmShopping.BankConfirmActivity
import com.caldatra.Activities.ConfirmShopping.ConfirmShoppingActivity
import com.caldatra.Activities.ConfirmShopping.StepAddressActivity
import com.caldatra.Activities.ConfirmShopping.StepPaymentMethodActivity
import com.caldatra.Activities.Shopping.ThankYouPages.TYPBankActivity
import com.caldatra.Activities.Shopping.ThankYouPages.TYPCrediValeActivity
import com.caldatra.Activities.Shopping.ThankYouPages.TYPOxxoActivity
import com.caldatra.Network.AdminServices
import com.caldatra.Network.DataNewAddress
import com.caldatra.Network.DeleteCardParams
import com.caldatra.Network.DataNewItemCart
import com.caldatra.Network.NewAddressRequest
import com.caldatra.Network.NewItemCartRequest
import com.caldatra.Network.RetrofitClient
import com.caldatra.R
import com.caldatra.TestHost
import com.caldatra.TestHost.app
import com.caldatra.TestHost.follow
import com.caldatra.TestHost.waitUntil
import com.caldatra.Orders.Ui.back
import com.caldatra.Orders.Ui.row
import com.caldatra.Orders.Ui.texts
import com.caldatra.Orders.Ui.waitSnack
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Checkout from the cart (ShoppingBagActivity starts StepAddressActivity; its result picks the thank-you page). */
@RunWith(RobolectricTestRunner::class)
class CheckoutTest {
    /**
     * Builds a new AdminServices client on every call. Tests use it to change server state
     * directly, without going through the screens.
     */
    private fun admin() = RetrofitClient.buildService(AdminServices::class.java, app)

    /**
     * Pairs with the Ui.reset call in setUp, so each test ends with what it started.
     */
    @After fun tearDown() = Ui.restore()

    @Before fun setUp() {
        Ui.reset()
        // Adds one unit of AN1001-260 to the cart so the checkout has something to order. await
        // inside runBlocking holds the test until the server has answered, before any activity is
        // built.
        runBlocking { admin().addToShoppingCart(DataNewItemCart(NewItemCartRequest("AN1001", "AN1001-260", 26f, 1))).await() }
    }

    /**
     * findViewById gives a platform type here, so an id missing from the layout fails with an
     * exception instead of returning null text.
     */
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Step 1 as ShoppingBagActivity starts it, on to step 2 with the favourite address. */
    private fun stepPayment(): Pair<StepAddressActivity, StepPaymentMethodActivity> {
        // These extras copy how ShoppingBagActivity starts step 1. setup() runs the activity
        // through create, start and resume.
        val address = Robolectric.buildActivity(StepAddressActivity::class.java, Intent(app, StepAddressActivity::class.java)
            .putExtra("paymentMethodSelected", false).putExtra("paymentMethodId", 0)).setup().get()
        // "next" is clicked only after the favourite address has come back from the server and is
        // shown.
        waitUntil { text(address, R.id.tvAddress).contains("Av. Coyoacán") }
        address.findViewById<View>(R.id.nextStep).performClick()
        // Step 2 is taken from what step 1 started. It is not built by the test.
        val payment = follow(address, StepPaymentMethodActivity::class.java)
        // The adapter can still be null before the methods load, so `?: 0` counts that as no rows
        // yet.
        waitUntil { (payment.findViewById<RecyclerView>(R.id.rvPaymentMethods).adapter?.itemCount ?: 0) > 0 }
        return address to payment
    }

    /** Ticks the payment method whose row shows [name]. */
    private fun choose(payment: StepPaymentMethodActivity, name: String): View {
        val rv = payment.findViewById<RecyclerView>(R.id.rvPaymentMethods)
        // Scans the rows in order and takes the first one whose texts contain name. If a label is
        // part of another label, the earlier row wins. first throws if no row matches, which fails
        // the test.
        val i = (0 until rv.adapter!!.itemCount).first { texts(row(rv, it)).contains(name) }
        row(rv, i).findViewById<View>(R.id.cbPaymentMethod).performClick()
        waitUntil { true }
        // Returns the chosen row so callers can fill in the fields that the method shows inside
        // it.
        return row(rv, i)
    }

    /** Step 2's "next": step 3, once its server calls (totals, session) have answered. */
    private fun confirmStep(payment: StepPaymentMethodActivity): ConfirmShoppingActivity {
        // The total text stays empty until step 3's server calls answer. The wait and settle keep
        // later reads from seeing a half-loaded screen.
        payment.findViewById<View>(R.id.nextStep).performClick()
        return follow(payment, ConfirmShoppingActivity::class.java)
            .also { waitUntil { text(it, R.id.tvTotalAmmount).isNotEmpty() }; TestHost.settle() }
    }

    /** Step 3: waits for the server's totals, then "Pagar" and "No" to the invoice question. */
    private fun pay(confirm: ConfirmShoppingActivity) {
        confirm.findViewById<View>(R.id.goToPay).performClick()
        waitUntil { Ui.dialog().isShowing }
        // btnCancel is the "No" to the invoice question. The OpenPay test uses btnOk for "Yes"
        // instead.
        Ui.dialog().findViewById<Button>(R.id.btnCancel).performClick()
    }

    @Test
    fun oxxoWithCouponToThankYouPage() {
        // Both steps are kept so the result can later be passed back down to step 1.
        val (address, payment) = stepPayment()
        choose(payment, "OXXO")
        val confirm = confirmStep(payment)
        // The total is captured before the coupon, so the assertion below proves the discount
        // changed it.
        val before = text(confirm, R.id.tvTotalAmmount)
        confirm.findViewById<EditText>(R.id.tvCoupon).setText("VERANO2020")          // expired
        confirm.findViewById<View>(R.id.tvApplyDiscount).performClick()
        // The first code must be rejected with the invalidateCoupon snack before the second code
        // is tried.
        waitSnack(confirm, app.getString(R.string.invalidateCoupon))
        confirm.findViewById<EditText>(R.id.tvCoupon).setText("ZAPATO10")
        confirm.findViewById<View>(R.id.tvApplyDiscount).performClick()
        // The discount line showing 10% is the sign that the coupon was accepted.
        waitUntil { text(confirm, R.id.tvDiscountCoupon).contains("10%") }
        assertNotEquals(before, text(confirm, R.id.tvTotalAmmount))

        pay(confirm)
        // back hands each finishing screen's result to the screen under it, from step 3 down to
        // step 1.
        back(confirm, payment)
        back(payment, address)
        val responseOrder = shadowOf(address).resultIntent.getStringExtra("responseOrder")!!
        // Each checkout test asserts its own paymentWay value: 3 here, 2 for the vale and 1 for
        // the bank card.
        assertEquals(3, JSONObject(responseOrder).getInt("paymentWay"))
        assertEquals(0, Ui.user().getAsJsonArray("cart").size())                      // the order emptied the cart
        // The thank-you page is started by hand with the same extra that step 1 returned.
        val typ = Robolectric.buildActivity(TYPOxxoActivity::class.java, Intent(app, TYPOxxoActivity::class.java)
            .putExtra("responseOrder", responseOrder)).setup().get()
        // Waits for the payment reference to load before the folio is read.
        waitUntil { text(typ, R.id.tvReferencePayment).startsWith("9300") }
        val folio = text(typ, R.id.tvOrderFolio)
        // The folio on the page must be one of the user's stored orders.
        assertTrue(Ui.user().getAsJsonArray("orders").any { it.asString == folio })
        assertTrue(text(typ, R.id.tvAddress).contains("Av. Coyoacán"))
    }

    @Test
    fun crediValeToThankYouPage() {
        // Camera and storage are granted up front so the photo upload below is not stopped by a
        // permission prompt.
        shadowOf(app as Application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val (address, payment) = stepPayment()
        payment.findViewById<View>(R.id.nextStep).performClick()                      // no method chosen yet
        waitSnack(payment, app.getString(R.string.paymentMethodEmpty))
        // Waits for the first snack to go away. Otherwise the check for the vale's snack could
        // still see the old message.
        waitUntil { Ui.snack(payment) == null }
        val vale = choose(payment, "CrediVale")
        vale.findViewById<EditText>(R.id.etFolioVale).setText("CV123456")
        vale.findViewById<EditText>(R.id.etAmountVale).setText("2000")
        vale.findViewById<EditText>(R.id.etFolioINE).setText("1234567890123")
        vale.findViewById<Button>(R.id.btnValidateVale).performClick()                 // checked by the server
        // `?.` with `== true` treats "no snack shown" as "not yet", so the loop keeps waiting.
        waitUntil { Ui.snack(payment)?.startsWith("CrediVale válido") == true }
        val confirm = confirmStep(payment)
        confirm.findViewById<View>(R.id.btnUploadCredivale).performClick()             // a paper vale goes with its photo
        // Chooses the gallery in the picker dialog. The started pick request is taken from the
        // shadow just below.
        Ui.dialog().findViewById<View>(R.id.optionGallery).performClick()
        val pick = shadowOf(confirm).nextStartedActivityForResult
        // Writes a real 60×40 PNG to the cache, so the Uri returned to the screen points at an
        // image it can read.
        val photo = File(app.cacheDir, "vale.png").apply {
            outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Delivers the picked photo as if the gallery had answered the request.
        shadowOf(confirm).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // Pays directly, not through pay(), so no invoice answer is given here.
        confirm.findViewById<View>(R.id.goToPay).performClick()
        back(confirm, payment)
        back(payment, address)
        val responseOrder = shadowOf(address).resultIntent.getStringExtra("responseOrder")!!
        assertEquals(2, JSONObject(responseOrder).getInt("paymentWay"))
        val typ = Robolectric.buildActivity(TYPCrediValeActivity::class.java, Intent(app, TYPCrediValeActivity::class.java)
            .putExtra("responseOrder", responseOrder)).setup().get()
        waitUntil { text(typ, R.id.tvFolioVale).contains("CV123456") }
        // The folio text must contain one of the folios stored on the user.
        assertTrue(Ui.user().getAsJsonArray("orders").any { text(typ, R.id.tvOrderFolio).contains(it.asString) })
    }

    /** The bank's page as a browser would run it: the app's WebView is handed the page's last redirect. */
    private fun payOnPage(bank: BankConfirmActivity, button: String) {
        // The page was either loaded as HTML data, and then its form's action is the page URL, or
        // loaded by URL, and then the query string is dropped. If the HTML has no action
        // attribute, `!!` fails the test.
        val web = bank.findViewById<WebView>(R.id.webView)
        val page = shadowOf(web).lastLoadData?.let { Regex("action=\"([^\"]+)\"").find(it.data)!!.groupValues[1] }
            ?: shadowOf(web).lastLoadedUrl.substringBefore("?")
        // Redirects are off, so the first response's Location header stays readable.
        val http = OkHttpClient.Builder().followRedirects(false).build()
        // Requests `<page>/<button>` and passes the redirect target to the app's WebViewClient, as
        // a browser would do when leaving the page. If the response has no Location header, null
        // is passed.
        http.newCall(Request.Builder().url("$page/$button").build()).execute().use {
            web.webViewClient.shouldOverrideUrlLoading(web, it.header("Location"))
        }
    }

    @Test
    fun cardPaidOnBankPageToThankYouPage() {
        val (address, payment) = stepPayment()
        choose(payment, "Tarjeta de crédito")
        val confirm = confirmStep(payment)
        pay(confirm)
        // Paying with this method opens the bank page instead of returning at once.
        val bank = follow(confirm, BankConfirmActivity::class.java)
        payOnPage(bank, "confirmar")
        back(bank, confirm)
        back(confirm, payment)
        back(payment, address)
        val responseOrder = shadowOf(address).resultIntent.getStringExtra("responseOrder")!!
        assertEquals(1, JSONObject(responseOrder).getInt("paymentWay"))
        val typ = Robolectric.buildActivity(TYPBankActivity::class.java, Intent(app, TYPBankActivity::class.java)
            .putExtra("responseOrder", responseOrder)).setup().get()
        waitUntil { text(typ, R.id.tvOrderFolio).contains("Folio del pedido: CLD") }
        // Pulls the bare folio, CLD followed by its digits, out of the labelled text.
        val folio = Regex("CLD\\d+").find(text(typ, R.id.tvOrderFolio))!!.value
        // The order record on the server must be marked as paid.
        assertTrue(Ui.server("/_test/orders/$folio")["paid"].asBoolean)
        assertTrue(text(typ, R.id.tvAddress).contains("Av. Coyoacán"))
    }

    @Test
    fun leavingPayPalPageCancels() {
        val (_, payment) = stepPayment()
        choose(payment, "PayPal")
        val confirm = confirmStep(payment)
        pay(confirm)
        val bank = follow(confirm, BankConfirmActivity::class.java)
        // The action bar title shows which method the page was opened for.
        assertEquals("PayPal", bank.supportActionBar!!.title)
        payOnPage(bank, "cancelar")
        back(bank, confirm)
        // After a cancel, step 3 shows transactionError. Because it is not finishing, no order
        // travels back to step 1.
        waitSnack(confirm, app.getString(R.string.transactionError))
        assertTrue(!confirm.isFinishing)
    }

    /** Step 2 adds an OpenPay card inline (tokenised, saved, then the one the order uses); step 3 uses blue points and asks for an invoice. */
    @Test
    fun openPayCardAddedInlineWithPointsAndInvoice() {
        runBlocking { admin().deleteCard(702, DeleteCardParams(2)).await() }           // no OpenPay card yet
        val (address, payment) = stepPayment()
        val form = choose(payment, "OpenPay")
        // Each input is found by id and filled with its value. mapOf keeps the listed order, so
        // the fields are set in that order.
        mapOf(R.id.tiCardName to "ANA RUIZ", R.id.tiCardNumber to "4111111111111111", R.id.tiCardMonthExpiration to "10",
            R.id.tiCardYearExpiration to "29", R.id.tiCardCVV to "321", R.id.tiCardAlias to "Viajes")
            .forEach { (id, value) -> form.findViewById<EditText>(id).setText(value) }
        // btnCardAction submits the inline form.
        form.findViewById<Button>(R.id.btnCardAction).performClick()
        // Re-reads the user on every call. Cards with status 2 are skipped, the same number passed
        // in the setUp-style deletion above. singleOrNull returns null if there are zero matches
        // or more than one.
        val card = { Ui.user().getAsJsonArray("cards").map { it.asJsonObject }.singleOrNull { it["kind"].asString == "openpay" && it["status"]?.asInt != 2 } }
        waitUntil { card() != null }
        // The card record must carry a 32-character deviceId.
        assertEquals(32, card()!!["deviceId"].asString.length)                      // the device session id went with it
        waitUntil { payment.findViewById<View>(R.id.progressBar).visibility == View.GONE }   // methods reloaded, the new card selected

        val confirm = confirmStep(payment)
        val before = text(confirm, R.id.tvTotalAmmount)
        // The total must differ from the one captured before the 100 points are exchanged.
        confirm.findViewById<EditText>(R.id.etBluePointsExchange).setText("100")
        confirm.findViewById<View>(R.id.btnAplyBluePoints).performClick()
        waitUntil { text(confirm, R.id.tvTotalAmmount) != before }
        confirm.findViewById<View>(R.id.goToPay).performClick()
        waitUntil { Ui.dialog().isShowing }
        Ui.dialog().findViewById<Button>(R.id.btnOk).performClick()                    // "¿Desea facturar?" Sí
        // The `?.` chain tolerates the dialog before its list exists. The wait ends when the
        // user's single tax record is listed.
        waitUntil { Ui.dialog().findViewById<RecyclerView>(R.id.rvTaxtDataUser)?.adapter?.itemCount == 1 }
        // A reference to the invoice dialog is kept, so its rows and its OK button are taken from
        // the same dialog.
        val bills = Ui.dialog()
        row(bills.findViewById(R.id.rvTaxtDataUser), 0).findViewById<View>(R.id.containerTaxData).performClick()
        bills.findViewById<Button>(R.id.btnOk).performClick()
        val bank = follow(confirm, BankConfirmActivity::class.java)
        assertEquals("OpenPay", bank.supportActionBar!!.title)
        payOnPage(bank, "confirmar")
        back(bank, confirm)
        back(confirm, payment)
        back(payment, address)
        // The two seeded folios are left out. single fails unless exactly one new order was added.
        val folio = Ui.user().getAsJsonArray("orders").map { it.asString }.single { it !in listOf("CLD000101", "CLD000102") }
        val order = Ui.server("/_test/orders/$folio")
        // The order must use the newly added card, record the 100 points and carry tax data, and
        // it must be paid.
        assertEquals(card()!!["id"].asInt, order["cardId"].asInt)
        assertEquals(100.0, order["pointsUsed"].asDouble, 0.001)
        assertTrue(order.has("taxData") && order["paid"].asBoolean)
    }

    /** Step 1's "change": AddressActivity in return mode; the address ticked there is the one step 1 goes on with. */
    @Test
    fun addressChosenInReturnMode() {
        // A second address is created before step 1 opens, so the list has the favourite plus this
        // one.
        runBlocking { admin().createAddressUser(DataNewAddress(NewAddressRequest(zip = "44100", locationCode = "1001", street = "Av. Juárez",
            exteriorNumber = "77", name = "Ana", lastName = "Ruiz", phone = "3312345678"))).await() }
        val address = Robolectric.buildActivity(StepAddressActivity::class.java, Intent(app, StepAddressActivity::class.java)
            .putExtra("paymentMethodSelected", false).putExtra("paymentMethodId", 0)).setup().get()
        waitUntil { text(address, R.id.tvAddress).contains("Av. Coyoacán") }                // the favourite is preselected
        address.findViewById<View>(R.id.tvChangeAddress).performClick()
        val list = follow(address, AddressActivity::class.java)
        val rv = list.findViewById<RecyclerView>(R.id.rvMyAddress)
        // Two rows means the seeded favourite and the address just created.
        waitUntil { rv.adapter?.itemCount == 2 }
        // Ticking the second row's main-address box makes it the favourite. The newFavoriteAddress
        // snack confirms it.
        row(rv, 1).findViewById<View>(R.id.check_isMainAddress).performClick()
        waitSnack(list, app.getString(R.string.newFavoriteAddress))
        // In return mode, selecting an address sends it back to step 1 as a result.
        list.findViewById<Button>(R.id.btnSelectAddress).performClick()
        back(list, address)
        waitUntil { text(address, R.id.tvAddress).contains("Av. Juárez") }
        address.findViewById<View>(R.id.nextStep).performClick()
        // The address given to step 2 in "paramsAddress" must be the newly chosen one.
        assertTrue(follow(address, StepPaymentMethodActivity::class.java).intent.getStringExtra("paramsAddress")!!.contains("Av. Juárez"))
    }
}
