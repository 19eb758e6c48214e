/*
 * Sends a password-recovery request for the typed email and then closes the screen. onCreate sets
 * up the toolbar, initialises the session before its analytics id is read, and wires the recover
 * button to run recoveryPassword in a main-dispatcher coroutine. recoveryPassword stops with a
 * snackbar when the trimmed email is empty. Otherwise it awaits the service call and, whether the
 * call returns or throws, shows the checkYourEmail message and posts finish to the main looper.
 */
package com.caldatra.Activities.OnBoarding

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Network.AdminServices
import com.caldatra.Network.RecoveryPasswordRequest
import com.caldatra.Network.RecoveryPasswordRequestInfo
import com.caldatra.Network.RecoveryPasswordResponse
import com.caldatra.Network.RetrofitClient
import com.caldatra.R
import com.caldatra.Utils.Session
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class RecoveryPasswordActivity : AppCompatActivity() {

    private var session = Session()
    private var mFirebaseAnalytics = AppFirebaseAnalytics()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recovery_password)
        setToolbar()
        session.init(this)
        mFirebaseAnalytics.init(this, session.getAnalyticsId(), "OnBoarding_resetPassword")

        findViewById<Button>(R.id.btn_recover)?.setOnClickListener {
            // Running on Dispatchers.Main keeps the view reads and snackbars in recoveryPassword
            // on the UI thread, while await suspends the coroutine instead of blocking that
            // thread.
            GlobalScope.launch(Dispatchers.Main) {
                recoveryPassword()
            }
        }
    }

    private fun setToolbar() {
        setSupportActionBar(findViewById(R.id.main_toolbar))
        // The layout must contain main_toolbar, otherwise supportActionBar is null here and the !!
        // throws.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_back)
        supportActionBar!!.title = "Registro"
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow just closes this screen, and every other item falls through to the
            // superclass.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private suspend fun recoveryPassword(){
        // Trimming makes input of only spaces count as empty in the check below.
        val email = findViewById<TextInputEditText>(R.id.et_email)?.text.toString().trim()

        try {
            if(email.isEmpty()){
                Snackbar.make(
                    findViewById(android.R.id.content),
                    getString(R.string.invalidEmail) + " $email",
                    Snackbar.LENGTH_SHORT
                ).show()
                return
            }


            val loginService = RetrofitClient.buildService(AdminServices::class.java, this@RecoveryPasswordActivity)
            // await suspends until the call completes and rethrows any failure, which then reaches
            // the catch block below.
            val response: RecoveryPasswordResponse = loginService.recoveryPassword(RecoveryPasswordRequest(RecoveryPasswordRequestInfo(email))).await()

            Snackbar.make(
                findViewById(android.R.id.content),
                getString(R.string.checkYourEmail) + " $email",
                Snackbar.LENGTH_SHORT
            ).show()

            // Posting defers finish to a later main-thread message instead of calling it inline
            // from the coroutine.
            val handler = Handler(Looper.getMainLooper())

            // Finishes the activity
            handler.post(object : Runnable {
                override fun run() {
                    finish()
                }
            })
        } catch (e: Exception) {
            // Any exception, network failure included, produces the same message and closing step
            // as a successful call, so the user sees no difference.
            Snackbar.make(
                findViewById(android.R.id.content),
                getString(R.string.checkYourEmail) + " $email",
                Snackbar.LENGTH_SHORT
            ).show()
            val handler = Handler(Looper.getMainLooper())

            handler.post(object : Runnable {
                override fun run() {
                    finish()
                }
            })
            e.printStackTrace()
        }
    }
}
