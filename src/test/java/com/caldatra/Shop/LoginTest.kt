/*
 * Robolectric tests for signing in, creating an account and recovering a password, each checked
 * against both the screens and the server. Login by email is checked in the session store, in the
 * server's device list and in the account tab. Facebook login is simulated by answering the
 * activity that LoginActivity starts with a result holding token, id, names and email. Account
 * creation passes through the SMS phone check, whose code is read from a server hook. Child
 * screens' results are handed back to their parents by hand with receiveResult, which the flows
 * need before the parent reacts.
 */
package com.caldatra.Shop

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.caldatra.Activities.Components.StartActivity
import com.caldatra.Activities.OnBoarding.CheckYourCellphoneActivity
import com.caldatra.Activities.OnBoarding.CreateAccountActivity
import com.caldatra.Activities.OnBoarding.LoginActivity
import com.caldatra.Activities.OnBoarding.RecoveryPasswordActivity
import com.caldatra.Shop.Screens.hook
import com.caldatra.Shop.Screens.open
import com.caldatra.Shop.Screens.shown
import com.caldatra.Shop.Screens.snackShows
import com.caldatra.Shop.Screens.text
import com.caldatra.R
import com.caldatra.TestHost
import com.caldatra.TestHost.follow
import com.caldatra.TestHost.waitUntil
import com.caldatra.Utils.Session
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import android.os.Looper

/** Log in (email, Facebook), create an account with the SMS code, recover the password. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Before
    fun setUp() = Screens.started()

    private fun Activity.type(id: Int, value: String) = findViewById<EditText>(id).setText(value)

    /**
     * Opens the login screen with no extras.
     */
    private fun login() = open(LoginActivity::class.java)

    /** Answers the Facebook stand-in's login screen as the real one would. */
    private fun facebook(a: LoginActivity, id: String, email: String) {
        a.findViewById<RelativeLayout>(R.id.btnFacebookLogin).performClick()
        // The click starts an activity, which the test takes from the shadow and answers with
        // RESULT_OK and the extras that login reads. The token is built from the id, so each
        // Facebook id gets a different token.
        val asked = shadowOf(a).nextStartedActivity
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, Intent().putExtra("access_token", "fb-token-$id")
            .putExtra("id", id).putExtra("first_name", "Ana").putExtra("last_name", "Ruiz").putExtra("email", email))
    }

    @Test
    fun emailLoginFillsTheSessionRegistersThePushTokenAndTheAccountTabShowsTheUser() {
        val start = open(StartActivity::class.java, "goShopping" to false)
        start.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_account
        // The account tab inflates asynchronously, so the close-session button is looked up only
        // once it exists.
        waitUntil { start.findViewById<Button>(R.id.btnCloseSesion) != null }
        start.findViewById<Button>(R.id.btnCloseSesion).performClick()
        val a = follow(start, LoginActivity::class.java)
        a.type(R.id.etUserEmail, TestHost.EMAIL)
        a.type(R.id.etUserPassword, TestHost.PASSWORD)
        a.findViewById<Button>(R.id.btnLogin).performClick()
        waitUntil { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        val session = Session().apply { init(TestHost.app) }
        // A finished login leaves an active session with a non-empty token.
        assertTrue(session.getIsActive() && session.getToken().isNotEmpty())
        val devices = TestHost.server("/_test/devices").asJsonArray.map { it.asJsonObject }
        val userId = hook("GET", "/_test/users/${TestHost.EMAIL}")["id"].asInt
        // single fails unless the server holds exactly one device for this user, and its token
        // must equal the session's Firebase token.
        val mine = devices.single { it["userId"].asInt == userId }
        assertEquals(session.getFIREBASE_TOKEN(), mine["registrationToken"].asString)

        // Handing RESULT_OK back to the start screen makes the account tab show the signed-in
        // user's name.
        shadowOf(start).receiveResult(a.intent, Activity.RESULT_OK, Intent())
        waitUntil { start.text(R.id.tvUserName) == "María" && start.shown(R.id.tvUserName) }
    }

    @Test
    fun emptyFieldsShowTheAppsMessageAndAWrongPasswordTheServers() {
        val a = login()
        a.findViewById<Button>(R.id.btnLogin).performClick()
        // Empty fields get the app's own message; a wrong password then gets the server's.
        snackShows(a, a.getString(R.string.emptyValuesLogin))
        a.type(R.id.etUserEmail, TestHost.EMAIL)
        a.type(R.id.etUserPassword, "Zapato999")
        a.findViewById<Button>(R.id.btnLogin).performClick()
        snackShows(a, "Correo o contraseña incorrectos")
        // A failed login leaves the screen open and the session inactive.
        assertTrue(!a.isFinishing && !Session().apply { init(TestHost.app) }.getIsActive())
    }

    @Test
    fun facebookLogsAKnownEmailInAndSendsAnUnknownOneToCreateTheAccount() {
        val known = login()
        facebook(known, "1022334455667788", TestHost.EMAIL)
        waitUntil { known.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(known).resultCode)
        assertEquals("María", Session().apply { init(TestHost.app) }.getName())

        val unknown = login()
        // An email the server does not know sends the user to account creation, prefilled with
        // Facebook's email and first name.
        facebook(unknown, "2033445566778899", "ana.ruiz@correo.example")
        val create = follow(unknown, CreateAccountActivity::class.java)
        assertEquals("ana.ruiz@correo.example", create.text(R.id.etAccountEmail))
        assertEquals("Ana", create.text(R.id.etAccountName))
    }

    @Test
    fun createAnAccountWithTheSmsCodeThenTheLoginGetsTheEmail() {
        val a = login()
        a.findViewById<TextView>(R.id.tvCreateAccount).performClick()
        val create = follow(a, CreateAccountActivity::class.java)
        create.type(R.id.etAccountName, "Lucía")
        create.type(R.id.etAccountFirstLastName, "Pérez")
        create.type(R.id.etAccountEmail, "lucia@correo.example")
        create.type(R.id.etAccountPassword, "Tacones2024")
        create.type(R.id.etAccountConfirmPassword, "Tacones2024")
        create.findViewById<CheckBox>(R.id.cbAcceptTerms).isChecked = true
        create.findViewById<Button>(R.id.btnCreateAccount).performClick()
        val phone = follow(create, CheckYourCellphoneActivity::class.java)
        phone.type(R.id.tiCellphone, "5587654321")
        phone.findViewById<Button>(R.id.btnSendCode).performClick()
        waitUntil { phone.shown(R.id.llCaptureCodeContainer) }
        // Right after the code is sent, the countdown shows and the resend link stays hidden.
        assertTrue(phone.shown(R.id.tvCountCodeReSend) && !phone.shown(R.id.tvReSendCode))
        // Moves the main looper's clock 121 seconds forward, so the countdown must end within that
        // time for the resend link to appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121))
        assertTrue(phone.shown(R.id.tvReSendCode))

        val code = hook("GET", "/_test/sms/5587654321")["code"].asString
        listOf(R.id.tiCodeChar1, R.id.tiCodeChar2, R.id.tiCodeChar3, R.id.tiCodeChar4, R.id.tiCodeChar5, R.id.tiCodeChar6)
            .forEachIndexed { i, id -> phone.type(id, code[i].toString()) }
        phone.findViewById<Button>(R.id.btnConfirmCode).performClick()
        waitUntil { phone.isFinishing }
        // The create screen only goes on to create the account after the phone screen's result is
        // handed back.
        shadowOf(create).receiveResult(phone.intent, shadowOf(phone).resultCode, shadowOf(phone).resultIntent)
        // This wait gets an explicit bound of 10000, since creating the account follows the phone
        // result.
        waitUntil(10000) { create.isFinishing }
        assertEquals("5587654321", hook("GET", "/_test/users/lucia@correo.example")["cellphone"].asString)

        shadowOf(a).receiveResult(create.intent, shadowOf(create).resultCode, shadowOf(create).resultIntent)
        // The new email reaches the login field only through create's result intent.
        assertEquals("lucia@correo.example", a.text(R.id.etUserEmail))
    }

    @Test
    fun accountFormChecksAndAWrongSmsCodeShowTheirMessages() {
        val create = open(CreateAccountActivity::class.java)
        create.type(R.id.etAccountName, "Lucía")
        create.type(R.id.etAccountFirstLastName, "Pérez")
        create.type(R.id.etAccountEmail, "lucia@correo.example")
        create.type(R.id.etAccountPassword, "Tacones2024")
        create.type(R.id.etAccountConfirmPassword, "Tacones2025")
        create.findViewById<Button>(R.id.btnCreateAccount).performClick()
        // Mismatched passwords are caught by the app before any request; the next click, with an
        // email already in use, gets the server's message, matched by prefix.
        snackShows(create, create.getString(R.string.failPassword))
        create.type(R.id.etAccountEmail, TestHost.EMAIL)
        create.type(R.id.etAccountConfirmPassword, "Tacones2024")
        create.findViewById<Button>(R.id.btnCreateAccount).performClick()
        snackShows(create, "El correo electrónico ingresado ya se encuentra en uso…") { it.startsWith("El correo electrónico ingresado ya se encuentra en uso") }

        // Opened straight away with newAccount true, without going through the form.
        val phone = open(CheckYourCellphoneActivity::class.java, "newAccount" to true)
        phone.type(R.id.tiCellphone, "55876")
        phone.findViewById<Button>(R.id.btnSendCode).performClick()
        // Five digits are rejected before any code is sent.
        snackShows(phone, "Número de celular no válido.")
        phone.type(R.id.tiCellphone, "5587654321")
        phone.findViewById<Button>(R.id.btnSendCode).performClick()
        waitUntil { phone.shown(R.id.llCaptureCodeContainer) }
        // Picks a code that can never be the real one: a real 000000 gives 111111, anything else
        // gives 000000.
        val wrong = if (hook("GET", "/_test/sms/5587654321")["code"].asString == "000000") "111111" else "000000"
        listOf(R.id.tiCodeChar1, R.id.tiCodeChar2, R.id.tiCodeChar3, R.id.tiCodeChar4, R.id.tiCodeChar5, R.id.tiCodeChar6)
            .forEachIndexed { i, id -> phone.type(id, wrong[i].toString()) }
        phone.findViewById<Button>(R.id.btnConfirmCode).performClick()
        snackShows(phone, "El código no es correcto")
        assertTrue(!phone.isFinishing)
    }

    @Test
    fun recoveringThePasswordShowsWhereToLook() {
        val a = login()
        a.findViewById<TextView>(R.id.tvForgotPassword).performClick()
        val r = follow(a, RecoveryPasswordActivity::class.java)
        r.findViewById<Button>(R.id.btn_recover).performClick()
        // With an empty email, the message is the string resource followed by a space. With an
        // email, the email is appended after that space.
        snackShows(r, r.getString(R.string.invalidEmail) + " ")
        r.type(R.id.et_email, TestHost.EMAIL)
        r.findViewById<Button>(R.id.btn_recover).performClick()
        snackShows(r, r.getString(R.string.checkYourEmail) + " " + TestHost.EMAIL)
        waitUntil { r.isFinishing }
    }
}
