/*
 * Robolectric tests that drive the account-option screens: personal data and the phone check, the
 * points wallet, CrediVale, about us, billing data and tickets. Each test opens a screen through
 * Screens.open with its intent extras, fills fields, clicks, and then waits for a snackbar, a view
 * or a finishing activity. It then checks what reached the server through the `/_test/` GET hooks
 * or the app's own AdminServices client. When a screen starts a child, follow returns the child.
 * The result goes back to the parent only through the explicit receiveResult calls, so each flow
 * hands it back before asserting on the parent.
 */
package com.caldatra.Shop

import android.app.Activity
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.caldatra.Activities.AccountOptions.Personalnfo.CalzaPayActivity
import com.caldatra.Activities.AccountOptions.Personalnfo.PersonalInfoActivity
import com.caldatra.Activities.AccountOptions.Us.UsActivity
import com.caldatra.Activities.AccountOptions.Us.WebViewActivity
import com.caldatra.Activities.Credivale.ValidateCredivaleActivity
import com.caldatra.Shop.Screens.count
import com.caldatra.Shop.Screens.hook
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
import com.ixtetec.Activities.AccountOptions.BillingData.BillingDataActivity
import com.ixtetec.Activities.AccountOptions.BillingData.TaxDataActivity
import com.ixtetec.Activities.AccountOptions.BluePoints.SaveTicketActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Personal info and wallet, CrediVale, about us, billing data, points ticket. */
@RunWith(RobolectricTestRunner::class)
class AccountOptionsTest {
    @Before
    fun setUp() {
        Screens.started()
        // Signs in with TestHost's account before every test, so each screen opens with a session
        // and user() reads the record of that same account.
        TestHost.signIn()
    }

    /**
     * Sets the text directly with no key events, so only text listeners react, not key listeners.
     */
    private fun Activity.type(id: Int, value: String) = findViewById<EditText>(id).setText(value)
    /**
     * Reads the signed-in customer's record from the server hook, used after an action to see what
     * was stored.
     */
    private fun user() = hook("GET", "/_test/users/${TestHost.EMAIL}")

    @Test
    fun personalInfoChangesReachTheServerAndTheWalletShowsThePoints() {
        // Opened with validationCellphone true; the next test opens it with false and is sent to
        // the phone check instead, so this extra decides where btnUpdateInfo leads.
        val a = open(PersonalInfoActivity::class.java, "return" to false, "validationCellphone" to true, "emailVerified" to 1)
        assertEquals("María", a.text(R.id.tiUserName))
        a.type(R.id.tiUserName, "Mariana")
        a.findViewById<CheckBox>(R.id.cbGenderWomen).performClick()
        a.findViewById<CheckBox>(R.id.cbAceptNewsletter).isChecked = false
        TestHost.choose(a.findViewById(R.id.tiBirthdayYear), "1991")
        a.findViewById<Button>(R.id.btnUpdateInfo).performClick()
        snackShows(a, a.getString(R.string.personaInfoChanged))
        val saved = user()
        // Only the year was chosen, so the birthday keeps its month and day: picking 1991 gives
        // 1991-05-17. Ticking the women box stores genderId "1".
        assertEquals(listOf("Mariana", "1", false, "1991-05-17"),
            listOf(saved["name"].asString, saved["genderId"].asString, saved["newsletter"].asBoolean, saved["birthday"].asString))
        // The screen finishes after saving; waiting for that before reopening makes the second
        // instance load the saved data rather than race the update.
        waitUntil { a.isFinishing }
        val again = open(PersonalInfoActivity::class.java, "return" to false, "validationCellphone" to true, "emailVerified" to 1)
        assertEquals("Mariana", again.text(R.id.tiUserName))
        assertEquals(true, again.findViewById<CheckBox>(R.id.cbGenderWomen).isChecked)

        val wallet = open(CalzaPayActivity::class.java, "calzaPay" to "{\"calzaPay\":true}")
        // The wallet fills in asynchronously, so this polls until the text reads 350 points.
        waitUntil { wallet.text(R.id.tvPercentInfo) == "Tienes 350 puntos" }
    }

    @Test
    fun aNewPhoneIsVerifiedByItsSmsCodeBeforeItIsSaved() {
        val a = open(PersonalInfoActivity::class.java, "return" to false, "validationCellphone" to false, "emailVerified" to 1)
        a.findViewById<Button>(R.id.btnUpdateInfo).performClick()
        val phone = follow(a, com.caldatra.Activities.OnBoarding.CheckYourCellphoneActivity::class.java)
        phone.type(R.id.tiCellphone, "5598765432")
        phone.findViewById<Button>(R.id.btnSendCode).performClick()
        waitUntil { phone.shown(R.id.llCaptureCodeContainer) }
        // The code comes from the server's SMS hook for that number, and character i goes into
        // field i, six fields for six characters.
        val code = hook("GET", "/_test/sms/5598765432")["code"].asString
        listOf(R.id.tiCodeChar1, R.id.tiCodeChar2, R.id.tiCodeChar3, R.id.tiCodeChar4, R.id.tiCodeChar5, R.id.tiCodeChar6)
            .forEachIndexed { i, id -> phone.type(id, code[i].toString()) }
        phone.findViewById<Button>(R.id.btnConfirmCode).performClick()
        waitUntil { phone.isFinishing }
        // Only once the phone screen's result is handed back does the personal info screen save,
        // which is why its snackbar is awaited after this line.
        shadowOf(a).receiveResult(phone.intent, shadowOf(phone).resultCode, shadowOf(phone).resultIntent)
        snackShows(a, a.getString(R.string.personaInfoChanged))
        assertEquals("5598765432", user()["cellphone"].asString)
    }

    @Test
    fun crediValeShowsTheServersAnswerAndAskForBothFields() {
        val a = open(ValidateCredivaleActivity::class.java)
        a.findViewById<Button>(R.id.btnValidate).performClick()
        // With both fields empty, the app answers itself; the next two clicks get the server's
        // answers for an unknown folio and then a known one.
        snackShows(a, "Favor de ingresar la información completa")
        a.type(R.id.etFolio, "CV999999")
        a.type(R.id.etAmount, "1200")
        a.findViewById<Button>(R.id.btnValidate).performClick()
        snackShows(a, "El folio de CrediVale CV999999 no existe")
        a.type(R.id.etFolio, "CV123456")
        a.findViewById<Button>(R.id.btnValidate).performClick()
        // Only the prefix is required to match, so the amount's formatting in the rest of the
        // message does not decide the result.
        snackShows(a, "CrediVale válido. Crédito disponible: $5,000.00") { it.startsWith("CrediVale válido") }
    }

    @Test
    fun aboutUsShowsTheSupportBlocksAndOpensItsPages() {
        val a = open(UsActivity::class.java)
        // The support list loads asynchronously; row 0 is read only after it has items.
        waitUntil { a.count(R.id.rvSupport) > 0 }
        assertEquals("Llámanos", rows(a.findViewById(R.id.rvSupport))[0].findViewById<TextView>(R.id.tvSupportTitle).text.toString())
        a.findViewById<LinearLayout>(R.id.containerAboutUsGo).performClick()
        val page = follow(a, WebViewActivity::class.java)
        // The page URL is the two string resources joined, base first, and is read from the
        // WebView's shadow.
        assertEquals(a.getString(R.string.baseURLInstance) + a.getString(R.string.urlNosotros), shadowOf(page.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun billingDataIsListedAddedWithTheZipsPlacesEditedAndDeleted() {
        val list = open(BillingDataActivity::class.java)
        // The account starts this test with one billing record.
        waitUntil { list.count(R.id.rvTaxData) == 1 }
        fun rowsShown() = rows(list.findViewById(R.id.rvTaxData))

        list.findViewById<Button>(R.id.btnAddTaxData).performClick()
        val add = follow(list, TaxDataActivity::class.java)
        add.type(R.id.etCustomerName, "Zapatería")
        add.type(R.id.etCustomerFirstLastName, "Ruiz")
        add.type(R.id.etCustomerPhone, "3312345678")
        add.type(R.id.etCustomerRFC, "RUZA800101AB2")
        add.type(R.id.etCustomerRazon, "Zapatería Ruiz")
        add.type(R.id.etCustomerMail, "facturas@ruiz.example")
        add.type(R.id.etCustomerStreet, "Av. Juárez")
        add.type(R.id.etCustomerExtNumber, "120")
        add.type(R.id.etCustomerINE, "1234567890")
        add.type(R.id.etCustomerZipCode, "44100")
        // Entering the zip fills state, city and the places spinner asynchronously. Both are
        // awaited, and more than one spinner entry means index 1 exists for choose below.
        waitUntil { add.text(R.id.etCustomerState).isNotEmpty() && add.findViewById<Spinner>(R.id.spinnerLocations).adapter.count > 1 }
        assertEquals("Jalisco", add.text(R.id.etCustomerState))
        assertEquals("Guadalajara", add.text(R.id.etCustomerCity))
        TestHost.choose(add.findViewById(R.id.spinnerLocations), 1)
        add.findViewById<Button>(R.id.btnSaveData).performClick()
        waitUntil { add.isFinishing }
        // No result intent is passed; the list reloads on the result code alone.
        shadowOf(list).receiveResult(add.intent, shadowOf(add).resultCode, null)
        waitUntil { list.count(R.id.rvTaxData) == 2 }

        // Row 1 is the record just added; row 0 is the one that was there before.
        rowsShown()[1].findViewById<TextView>(R.id.tvEditData).performClick()
        val edit = follow(list, TaxDataActivity::class.java)
        // The edit form is ready only once the zip lookup has refilled the state and reselected a
        // place.
        waitUntil { edit.text(R.id.etCustomerState).isNotEmpty() && edit.findViewById<Spinner>(R.id.spinnerLocations).selectedItemPosition > 0 }
        edit.type(R.id.etCustomerMail, "contabilidad@ruiz.example")
        edit.findViewById<Button>(R.id.btnSaveData).performClick()
        waitUntil { edit.isFinishing }
        shadowOf(list).receiveResult(edit.intent, shadowOf(edit).resultCode, null)
        waitUntil { rowsShown().any { it.findViewById<TextView>(R.id.tvCustomerMail).text == "contabilidad@ruiz.example" } }

        // Deleting row 0 removes the older record and needs the confirm dialog's accept button.
        rowsShown()[0].findViewById<TextView>(R.id.tvDeleteData).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnAccept).performClick()
        waitUntil { list.count(R.id.rvTaxData) == 1 }
        // The app's Retrofit service is awaited inside runBlocking, so the check sees the server's
        // list and not the screen's.
        val left = runBlocking { RetrofitClient.buildService(AdminServices::class.java, TestHost.app).getTaxDataInfo().await() }.bills
        assertEquals(listOf("RUZA800101AB2" to "contabilidad@ruiz.example"), left.map { it.rfc to it.email })
    }

    @Test
    fun aTicketIsRegisteredOnceForTheUser() {
        val a = open(SaveTicketActivity::class.java)
        a.findViewById<Button>(R.id.btnSaveTicket).performClick()
        // An empty ticket field gets the app's required-fields message before any request.
        snackShows(a, "Los campos marcados (*) son obligatorios.")
        a.type(R.id.etTicket, "TK100200")
        a.findViewById<Button>(R.id.btnSaveTicket).performClick()
        waitUntil { a.text(R.id.tvMessage).startsWith("Sumamos") }
        // 350 is the point figure the wallet test waits for, so a registered ticket must raise the
        // balance above it.
        assertEquals(true, user()["bluePoints"].asDouble > 350)
        a.findViewById<Button>(R.id.btnSaveTicket).performClick()
        // Sending the same ticket again gets the server's already-registered message.
        waitUntil { a.text(R.id.tvMessage) == "El ticket TK100200 ya fue registrado" }
    }
}
