/*
 * Collects sign-up details from form fields, validates them locally, asks the server whether the
 * email is already registered, and only then opens phone verification for a result. When
 * verification returns RESULT_OK, the returned code and cellphone are combined with the form
 * values and sent as a new-account request. On success, the email and password are handed back to
 * the launching screen. The lateinit form fields are filled only in openValidatePhone, so
 * createAccount relies on that call having run first. When opened with the Facebook flag, the form
 * is prefilled and this whole chain starts without a button tap.
 */
package com.caldatra.Activities.OnBoarding

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Network.AdminServices
import com.caldatra.Network.CheckEmailParams
import com.caldatra.Network.CheckEmailRequest
import com.caldatra.Network.DataNewAccount
import com.caldatra.Network.NewAccountRequest
import com.caldatra.Network.RetrofitClient
import com.caldatra.R
import com.caldatra.Utils.Session
import com.caldatra.Utils.Utilities
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CreateAccountActivity : AppCompatActivity() {

    /**
     * Set only on the Facebook path, from the "password" extra; createAccount sends it as the
     * profile image, or an empty string when it is still null.
     */
    private var facebookId: String? = null
    private lateinit var name: String
    private lateinit var firstLastName: String
    private lateinit var secondLastName: String
    private lateinit var email: String
    private lateinit var password: String
    private var progressBar: ProgressBar? = null
    private val session = Session()
    private val mFirebaseAnalytics = AppFirebaseAnalytics()
    /**
     * Request code passed to startActivityForResult; onActivityResult does not compare against it
     * and acts on resultCode alone.
     */
    private val CHECK_CELLPHONE = 1000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_account)
        progressBar = findViewById(R.id.progress)
        session.init(this)
        mFirebaseAnalytics.init(this, session.getAnalyticsId(), "OnBoarding_createAccount")

        // On the Facebook path the single "password" extra fills both password fields, so they
        // always match, and validation runs at once.
        val extras = intent.extras
        if (extras != null) {
            val withFacebook = extras.getBoolean("withFacebook")
            if (withFacebook) {
                findViewById<EditText>(R.id.etAccountName)?.setText(extras.getString("name") ?: "")
                findViewById<TextInputEditText>(R.id.etAccountFirstLastName)?.setText(extras.getString("lastName") ?: "")
                findViewById<TextInputEditText>(R.id.etAccountEmail)?.setText(extras.getString("email") ?: "")
                facebookId = extras.getString("password") ?: ""
                findViewById<TextInputEditText>(R.id.etAccountPassword)?.setText(facebookId)
                findViewById<TextInputEditText>(R.id.etAccountConfirmPassword)?.setText(facebookId)
                openValidatePhone()
            }
        }

        findViewById<Button>(R.id.btnCreateAccount)?.setOnClickListener {
            openValidatePhone()
        }

        findViewById<TextView>(R.id.tvSingin)?.setOnClickListener {
            val intent = Intent(this, LoginActivity::class.java)
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing LoginActivity in the task, and finish
            // removes this screen.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            finish()
        }
    }

    private fun openValidatePhone() {
        name = findViewById<EditText>(R.id.etAccountName)?.text.toString().trim()
        firstLastName = findViewById<TextInputEditText>(R.id.etAccountFirstLastName)?.text.toString().trim()
        secondLastName = findViewById<TextInputEditText>(R.id.etAccountSecondLastName)?.text.toString().trim()
        email = findViewById<TextInputEditText>(R.id.etAccountEmail)?.text.toString().trim()
        password = findViewById<TextInputEditText>(R.id.etAccountPassword)?.text.toString().trim()
        val confirmPassword = findViewById<TextInputEditText>(R.id.etAccountConfirmPassword)?.text.toString().trim()
        // The empty-field checks form an else-if chain, so at most one of them fires. The length,
        // match and email checks below each run regardless, so one call can raise several
        // snackbars. For example, empty password and confirmation fail both the empty check and
        // the length check (0 < 8).
        var correctInfo = true

        if (name.isEmpty()) {
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.fieldsEmpty), Snackbar.LENGTH_SHORT).show()
            correctInfo = false
        } else if (firstLastName.isEmpty()) {
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.fieldsEmpty), Snackbar.LENGTH_SHORT).show()
            correctInfo = false
        } else if (email.isEmpty()) {
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.fieldsEmpty), Snackbar.LENGTH_SHORT).show()
            correctInfo = false
        } else if (password.isEmpty() || confirmPassword.isEmpty()) {
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.fieldsEmpty), Snackbar.LENGTH_SHORT).show()
            correctInfo = false
        }

        // Length is measured after trimming, so " abc1234 " counts as 7 characters and is
        // rejected.
        if (password.length < 8) {
            Snackbar.make(findViewById(android.R.id.content), "Tu contraseña debe tener mínimo 8 caracteres", Snackbar.LENGTH_SHORT).show()
            correctInfo = false
        }

        if (password != confirmPassword) {
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.failPassword), Snackbar.LENGTH_SHORT).show()
            correctInfo = false
        }

        val utilities = Utilities()
        if (!utilities.isValidEmail(email)) {
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.failEmail), Snackbar.LENGTH_SHORT).show()
            correctInfo = false
        }
        // The network step starts only if no check cleared the flag; it runs on the main
        // dispatcher so checkEmail can touch views after its suspended call.
        if (correctInfo) {
            GlobalScope.launch(Dispatchers.Main) {
                checkEmail()
            }
        }
    }

    /**
     * Combines the values captured in openValidatePhone with the verified code and cellphone; a
     * missing terms checkbox counts as not accepted. The progress bar is hidden on both the normal
     * and the exception paths.
     */
    suspend fun createAccount(code: String, cellphone: String) {
       try {
           val aceptTerms = findViewById<CheckBox>(R.id.cbAcceptTerms)?.isChecked ?: false
           progressBar?.visibility = View.VISIBLE
           val profileImage = facebookId ?: ""
           val accountRequest = NewAccountRequest(name, firstLastName, secondLastName, email, profileImage, password, cellphone, code, aceptTerms)
           val response = RetrofitClient.buildService(AdminServices::class.java).createAccount(DataNewAccount(accountRequest)).await()
           if (response.created) {
              Snackbar.make(findViewById(android.R.id.content), "Tu cuenta ha sido creada exitosamente.", Snackbar.LENGTH_SHORT).show()
              // After 3000 ms the email and password are put on this activity's own launching
              // intent and returned with RESULT_OK, so the caller can sign in with them.
              Handler().postDelayed({
                  intent.putExtra("email", email)
                  intent.putExtra("password", password)
                  setResult(RESULT_OK, intent)
                  finish()
              }, 3000)
           }
           // The server message is shown whenever it is non-empty, independent of created, so it
           // can follow the success snackbar.
           if (!response.message.isNullOrEmpty()) {
               Snackbar.make(findViewById(android.R.id.content), response.message!!, Snackbar.LENGTH_SHORT).show()
           }
           progressBar?.visibility = View.GONE
       } catch (error: Exception) {
           progressBar?.visibility = View.GONE
           Snackbar.make(findViewById(android.R.id.content), getString(R.string.transactionError), Snackbar.LENGTH_SHORT).show()
           error.printStackTrace()
       }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed verification leaves the form untouched and sends nothing.
        if (resultCode == RESULT_OK) {
            // The phone verification screen returns the code and the verified cellphone
            GlobalScope.launch(Dispatchers.Main) {
                // Missing extras become empty strings rather than null before being sent.
                val code = data?.getStringExtra("code") ?: ""
                val cellphone = data?.getStringExtra("cellphone") ?: ""
                createAccount(code, cellphone)
            }
        }
    }

    private suspend fun checkEmail() {
        try {
            val client = RetrofitClient.buildService(AdminServices::class.java)
            // Reads the email field again rather than the value stored by openValidatePhone; both
            // are trimmed the same way.
            val email = findViewById<TextInputEditText>(R.id.etAccountEmail).text.toString().trim()
            val response = client.checkEmail(CheckEmailRequest(CheckEmailParams(email))).await()
            // An existing email stops the flow here; only a free email opens verification, flagged
            // as a new account.
            if (response.exist) {
                Snackbar.make(findViewById(android.R.id.content), "El correo electrónico ingresado ya se encuentra en uso. Por favor, intenta de nuevo con otro.", Snackbar.LENGTH_SHORT).show()
            } else {
                val intent = Intent(this, CheckYourCellphoneActivity::class.java)
                intent.putExtra("newAccount", true)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivityForResult(intent, CHECK_CELLPHONE)
            }
        } catch (error: Exception) {
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.transactionError), Snackbar.LENGTH_SHORT).show()
            error.printStackTrace()
        }
    }
}
