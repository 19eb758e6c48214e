/*
 * Lets the user enter a folio and an amount, sends them to the server for validation and shows the
 * outcome in a snackbar. onCreate sets up the toolbar, then the session, then analytics, and wires
 * the validate button. The button hides the keyboard and then launches validateCredivale on a
 * main-thread coroutine scope. That scope is cancelled in onDestroy, so a pending request ends
 * with the screen.
 */
package com.caldatra.Activities.Credivale

import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Network.AdminServices
import com.caldatra.Network.RetrofitClient
import com.caldatra.Network.ValidateCredivale
import com.caldatra.Network.ValidateCredivaleRequest
import com.caldatra.R
import com.caldatra.Utils.Session
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ValidateCredivaleActivity : AppCompatActivity() {

    private val session: Session = Session()
    private var mFirebaseAnalytics: AppFirebaseAnalytics = AppFirebaseAnalytics()
    /**
     * MainScope uses the main dispatcher, so the snackbars shown after the network call run on the
     * UI thread.
     */
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_validate_credivale)

        setToolbar()

        // Must run before the analytics setup below, which reads session.getAnalyticsId().
        session.init(this)
        mFirebaseAnalytics.init(this, session.getAnalyticsId(), "Module_validateCrediVale")

        findViewById<Button>(R.id.btnValidate)?.setOnClickListener {
            // currentFocus is null when no view has focus; the new View only gives hideKeyboard a
            // non-null argument.
            hideKeyboard(currentFocus ?: View(this))

            scope.launch {
                validateCredivale()
            }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /* TOOLBAR */

    private fun setToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.main_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        supportActionBar?.title = "Credivale"
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // android.R.id.home is the back arrow enabled in setToolbar, and tapping it closes this
        // screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /* VALIDATE CREDIVALE */

    suspend fun validateCredivale() {
        try {
            // Trimming makes input made only of spaces count as empty in the checks below.
            val folio = findViewById<TextInputEditText>(R.id.etFolio)?.text.toString().trim()
            val amount = findViewById<TextInputEditText>(R.id.etAmount)?.text.toString().trim()

            // Folio is checked before amount, and both failures show the same message, so the user
            // is not told which field is missing.
            if (folio.isEmpty()) {
                Snackbar.make(findViewById(android.R.id.content), "Favor de ingresar la información completa", Snackbar.LENGTH_SHORT).show()
                return@validateCredivale
            }

            if (amount.isEmpty()) {
                Snackbar.make(findViewById(android.R.id.content), "Favor de ingresar la información completa", Snackbar.LENGTH_SHORT).show()
                return@validateCredivale
            }

            val data = ValidateCredivale(folio, amount)

            val service = RetrofitClient.buildService(AdminServices::class.java)
            val request = service.validateCredivale(ValidateCredivaleRequest(data))

            // A non-null result shows the server's message, whether the vale is valid or not.
            val result = request.await()
            if (result != null) {
                Snackbar.make(findViewById(android.R.id.content), result.message, Snackbar.LENGTH_SHORT).show()
            } else {
                Snackbar.make(findViewById(android.R.id.content), resources.getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so that scope.cancel in onDestroy stops the coroutine
            // instead of showing an error snackbar.
            if (e is CancellationException) throw e
            e.printStackTrace()
            Snackbar.make(findViewById(android.R.id.content), resources.getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
        }
    }

    /* UTILS */

    fun Context.hideKeyboard(view: View) {
        try {
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // A flags value of 0 requests no special hide behaviour, and any failure here is only
            // logged.
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
