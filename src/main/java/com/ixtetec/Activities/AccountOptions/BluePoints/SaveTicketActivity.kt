/*
 * Lets the user submit a ticket code and shows the server's answer in a message view that hides
 * itself again. Tapping the save button hides the keyboard, disables the button and starts
 * saveTicket on the main dispatcher. saveTicket checks the input, builds a request from the
 * session email, awaits the Retrofit call and re-enables the button on each way out, including
 * errors. The job is kept so onDestroy can cancel it. A link opens a web view with a fixed title
 * and URL.
 */
package com.ixtetec.Activities.AccountOptions.BluePoints

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.caldatra.Activities.AccountOptions.Us.WebViewActivity
import com.caldatra.Network.AdminServices
import com.caldatra.Network.DataSaveTicket
import com.caldatra.Network.RetrofitClient
import com.caldatra.Network.SaveTicketRequest
import com.caldatra.Network.SaveTicketResponse
import com.caldatra.R
import com.caldatra.Utils.Session
import com.google.android.material.snackbar.Snackbar

import kotlinx.android.synthetic.main.activity_save_ticket.*
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SaveTicketActivity : AppCompatActivity() {

    /**
     * Must be initialised in onCreate before saveTicket reads the email from it.
     */
    private val session = Session()

    /**
     * Holds only the most recently launched save; the disabled button keeps a second one from
     * starting while it runs.
     */
    private var saveJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_save_ticket)

        setToolbar()

        session.init(this)

        btnSaveTicket.setOnClickListener {
            // currentFocus can be null, so a new View stands in; it has no window token.
            this.hideKeyboard(this.currentFocus ?: View(this))
            // Blocks repeat taps until saveTicket finishes, which avoids duplicate submissions.
            btnSaveTicket.isEnabled = false
            saveJob = GlobalScope.launch(Dispatchers.Main) {
                saveTicket()
            }
        }

        tvLinkBluePoints.setOnClickListener {
            var intent =
                Intent(this, WebViewActivity::class.java)
            // If WebViewActivity is already in the task, the activities above it are cleared
            // instead of stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("title", "Monedero Azul \u00ae")
            intent.putExtra("url", "https://www.rewards.example")
            startActivity(intent)
        }
    }

    private fun setToolbar() {
        val mainToolbar =
            findViewById<View>(R.id.main_toolbar) as Toolbar
        setSupportActionBar(mainToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        supportActionBar?.title = "Monedero Azul \u00ae"
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Code 0 is RESULT_CANCELED, so the caller sees this exit as a cancel.
                setResult(0, Intent())
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        saveJob?.cancel()
        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        setResult(0, Intent())
        finish()
    }

    suspend fun saveTicket() {

        try {
            // Trimming makes a whitespace-only entry count as empty.
            var ticket: String = etTicket.text.toString().trim()

            if (ticket.isEmpty()) {
                btnSaveTicket.isEnabled = true
                Snackbar.make(
                    findViewById(android.R.id.content),
                    "Los campos marcados (*) son obligatorios.",
                    Snackbar.LENGTH_SHORT
                ).show()
                return
            }

            var email = session.getEmail().toString()
            val retrofitClient =
                RetrofitClient.buildService(AdminServices::class.java, this)
            var stringData = SaveTicketRequest(email, ticket)

            val requestCall: Deferred<SaveTicketResponse> =
                retrofitClient.saveTicket(DataSaveTicket(stringData))

            // await suspends on the main thread without blocking it; network or parsing failures
            // are thrown here and end up in the catch block.
            requestCall.await().apply {
                if (this.status) {
                    // A successful reply with a null or empty message falls back to the default
                    // confirmation text.
                    if (this.message.isNullOrEmpty()) {
                        tvMessage.text = "Se ha registrado el ticket correctamente"

                    } else {
                        tvMessage.text = this.message

                    }
                    tvMessage.visibility = View.VISIBLE
                    // The message hides itself after 5000 ms, i.e. five seconds.
                    Handler().postDelayed({
                        tvMessage.visibility = View.GONE
                    }, 5000)
                } else {
                    // On failure the server's message is shown as it is, even if empty.
                    tvMessage.text = this.message

                    tvMessage.visibility = View.VISIBLE
                    Handler().postDelayed({
                        tvMessage.visibility = View.GONE
                    }, 5000)
                }

            }

            btnSaveTicket.isEnabled = true

        } catch (e: Exception) {
            // The catch also receives the CancellationException thrown when onDestroy cancels the
            // job.
            Snackbar.make(
                findViewById(android.R.id.content),
                getString(R.string.unexpected_error),
                Snackbar.LENGTH_SHORT
            ).show()
            e.printStackTrace()

            btnSaveTicket.isEnabled = true

        }

    }

    /**
     * Defined as a Context extension inside the activity; any failure, such as a missing service,
     * is only logged.
     */
    fun Context.hideKeyboard(view: View) {
        try {
            val imm: InputMethodManager? =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm!!.hideSoftInputFromWindow(view.windowToken, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
