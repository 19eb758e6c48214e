/*
 * Collects card details from a form, keeps the card number field formatted while the user types,
 * checks the entered data and posts it to the server in a coroutine. onCreate wires the listeners
 * through setControls. The save button disables itself and launches saveCard on saveScope, which
 * runs on the main thread and is cancelled in onDestroy. The card-number watcher and saveCard
 * share cardInput, the unformatted digits that are sent as the number. saveCard finishes with
 * RESULT_OK when the server reports the card added; on its other outcomes it re-enables the
 * button, and on most of them it shows a Snackbar.
 */
package com.ixtetec.Activities.Cards

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Network.AdminServices
import com.caldatra.Network.CardResponse
import com.caldatra.Network.DataNewCard
import com.caldatra.Network.NewCardRequest
import com.caldatra.Network.RetrofitClient
import com.caldatra.R
import com.caldatra.Utils.Session
import com.caldatra.Utils.Utilities
import com.google.android.material.snackbar.Snackbar
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_new_card.*
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException

class NewCardActivity : AppCompatActivity() {

    private var card: CardResponse? = null
    private val session: Session = Session()
    /**
     * Length of the formatted text this activity last wrote into the card number field. The
     * watcher compares the new length with it to tell an addition from a deletion.
     */
    var auxCardLength = 0
    /**
     * When false, all three text watchers return without doing anything.
     */
    var addCard = true
    var cardNumber = ""
    /**
     * Unformatted digits the user has entered. It is rebuilt by the card-number watcher and sent
     * as the request number, so the masked text in the field is never sent.
     */
    var cardInput = ""
    /**
     * Shared by the card-number watcher and the key listener. The watcher clears it around its own
     * setText calls, and each key event sets it again.
     */
    var validate = true
    private var mFirebaseAnalytics = AppFirebaseAnalytics()
    /**
     * Uses the main dispatcher so saveCard can update views directly. The Job lets onDestroy
     * cancel a save that is still running.
     */
    private val saveScope = CoroutineScope(Dispatchers.Main + Job())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_card)
        setControls()
        session.init(this@NewCardActivity)
        intent.extras
        // AllCaps turns letters typed into the name field into upper case as they are entered.
        tvCardName.filters = arrayOf<InputFilter>(InputFilter.AllCaps())

        setToolbar()
    }

    private fun setControls() {
        val calendar = Calendar.getInstance()
        // Two-digit year for comparison with the year field. For example, 2025 becomes "2025",
        // then "25", then 25.
        val currentYear = calendar.get(Calendar.YEAR).toString().substring(2).toInt()
        // Calendar.MONTH counts from zero, so in March this is 2.
        val currentMonth = calendar.get(Calendar.MONTH)
        // Written by both the month and year watchers. Each overwrites it with its own check, so
        // the last field edited decides its value.
        var validateDate = false
        tvMonth?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (addCard) {
                    val submittedMonthStr: String = s.toString().trim()
                    if (submittedMonthStr.length > 0) {
                        // The first digit decides how an out-of-range month is cut back. "13"
                        // becomes "1", and "25" becomes "2". The setText call fires this watcher
                        // again with the shorter value, which is 12 or less, so it stops there.
                        val firstDigit: String = submittedMonthStr[0].toString()
                        //Expiration month is not earlier in the year than current month
                        if (submittedMonthStr.toInt() >= currentMonth) {
                            validateDate = true
                            //Expiration month starts with 1
                            if (firstDigit == "1") {
                                //Month entered is invalid
                                if (submittedMonthStr.toInt() > 12) {
                                    //Set month to "1"
                                    tvMonth.setText("1")
                                }
                            }
                            //Expiration month starts with 2-9
                            else if (firstDigit != "0") {
                                if (submittedMonthStr.toInt() > 12) {
                                    //Set month to the entered "FirstDigit"
                                    tvMonth.setText(firstDigit)
                                }
                            }
                        } else {
                            validateDate = false
                        }
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        tvYear?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (addCard) {
                    val submittedYearStr: String = s.toString().trim()
                    if (submittedYearStr.length > 0) {
                        // Compares the entered year with the two-digit current year. With a
                        // current year of 25, "24" gives false, and a single "2" also gives false
                        // until the second digit is typed.
                        validateDate = if (submittedYearStr.toInt() >= currentYear) true else false
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        btnSaveCard?.setOnClickListener {
            // Disabled before launching so a second tap can't start another save. saveCard
            // re-enables it on every outcome except success and cancellation.
            btnSaveCard.isEnabled = false
            saveScope.launch {
                saveCard()
            }
        }

        tvCardNumber?.addTextChangedListener(object:TextWatcher {
            // validate stops this watcher from running on its own setText calls, which fire
            // afterTextChanged again; it is re-armed once those calls return.
            override fun afterTextChanged(s: Editable?) {
                if (validate && addCard) {
                    validate = false
                    // A cleared field resets both the stored digits and the length baseline, so
                    // the next digit typed starts a new number.
                    if (s.isNullOrEmpty()) {
                        cardInput = ""
                        auxCardLength = 0
                    } else if (auxCardLength < s.length) {
                        // cardInput holds the unformatted digits. A longer field than last time
                        // is an addition at the end: the field held formatCard(cardInput), whose
                        // leading digits are masked, so the digits after it are appended.
                        cardInput += s.subSequence(auxCardLength, s.length).filter { it.isDigit() }.toString()
                        // This setText fires afterTextChanged again, but validate is false at that
                        // point, so the nested call does nothing.
                        tvCardNumber.setText(Utilities().formatCard(cardInput))
                        tvCardNumber.setSelection(tvCardNumber.text!!.length)
                        // Stored as the formatted length so the next change is measured against
                        // what the field actually shows. For example, if the field shows 7
                        // characters and one is typed, s.length is 8, so only the character from 7
                        // to 8 is appended.
                        auxCardLength = Utilities().formatCard(cardInput).length
                    } else {
                        // A field that is no longer than before counts as a single deletion. The
                        // last stored digit is dropped, wherever the removal happened. For
                        // example, "1234" becomes "123".
                        cardInput = cardInput.substring(0, cardInput.length - 1)
                        tvCardNumber.setText(Utilities().formatCard(cardInput))
                        tvCardNumber.setSelection(tvCardNumber.text!!.length)
                        auxCardLength = Utilities().formatCard(cardInput).length
                    }
                    validate = true
                }
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {/*IGNORAR*/}

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {/*IGNORAR*/}
        })
        // Returning false leaves the key event for the view to handle. The listener only re-arms
        // the watcher.
        tvCardNumber.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                validate = true
                return false
            }
        })
    }

    private fun setToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.main_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        // The title depends on whether card is set: editing an existing card or adding a new one.
        if (card !=
            null) supportActionBar?.title = "Editar tarjeta" else supportActionBar?.title =
            "Nueva tarjeta."
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onDestroy() {
        // Cancelling first makes a pending await throw CancellationException, which is rethrown
        // below, so no views are touched after the activity is destroyed.
        saveScope.cancel()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * Reads the form, then takes one of two paths. With card set, it sends the request without
     * local checks. Otherwise it checks the input, then sends. Every path hides the progress bar
     * or finishes the activity.
     */
    suspend fun saveCard() {
        try {
            progressBar?.visibility = View.VISIBLE
            progressBar?.bringToFront()
            val service = RetrofitClient.buildService(
                AdminServices::class.java,
                this@NewCardActivity
            )
            val monthStr = tvMonth.text.toString().trim()
            val yearStr = tvYear.text.toString().trim()
            val cvcStr = tvCVV.text.toString().trim()
            val cardName = tvCardName.text.toString().trim()
            val cardAlias = tvCardAlias.text.toString().trim()

            // This path sends the fields unchecked, with an empty type.
            if (card != null) {
                val request = NewCardRequest(
                    type = "",
                    number = cardInput,
                    month = monthStr,
                    year = yearStr,
                    cvv = cvcStr,
                    titular = cardName,
                    alias = cardAlias)
                // await suspends the main-thread coroutine without blocking it. Error HTTP
                // responses are handled by the HttpException handler below.
                val response = service.createCardUser(DataNewCard(request)).await()

                // Comparing with true treats a missing added value the same as a refusal.
                if (response.added == true) {
                    setResult(Activity.RESULT_OK, Intent())
                    finish()
                } else {
                    progressBar?.visibility = View.GONE
                    btnSaveCard.isEnabled = true
                }
                return
            } else {
                // This local shadows the validate field. It holds the card type from
                // getCreditCard, checked for "american-express" and "invalid", and later sent as
                // type.
                val validate = Utilities().getCreditCard(cardInput)

                // The card-type chain below sets legal outright. The later field checks can only
                // lower it, so their order does not matter.
                var legal = true
                var isInvalid = false
                // An empty number is rejected first, so the getCreditCard result is ignored for
                // it.
                if (cardInput.isEmpty()) {
                    legal = false
                } else if (validate == "american-express") {
                    // An american-express card needs a CVV of at least 4 characters, and other
                    // types at least 3. There is no upper limit.
                    legal = cvcStr.isNotEmpty() && cvcStr.length >= 4
                } else if (validate == "invalid") {
                    legal = false
                    isInvalid = true
                } else {
                    legal = cvcStr.isNotEmpty() && cvcStr.length >= 3
                }

                if (monthStr.isEmpty()) {
                    legal = false
                }

                if (yearStr.isEmpty()) {
                    legal = false
                }

                if (cardName.isEmpty()) {
                    legal = false
                }

                val calendar =
                    Calendar.getInstance()
                val currYear = calendar.get(Calendar.YEAR).toString().substring(2).toInt()
                // Calendar.MONTH is zero-based, the entered month is 1-12
                val currMonth = calendar.get(Calendar.MONTH) + 1

                // These stay 0 for empty fields. Empty fields already make legal false, so the
                // date check is only shown once all data is present. Non-numeric text makes toInt
                // throw, which the generic handler catches.
                var submittedYearInt:Int = 0
                var submittedMonthInt:Int = 0

                if (!tvYear.text.isNullOrEmpty()) {
                    submittedYearInt = tvYear?.text.toString().trim().toInt()
                }

                if (!tvMonth.text.isNullOrEmpty()) {
                    submittedMonthInt = tvMonth?.text.toString().trim().toInt()
                }


                //checking for past dates
                var invalidDate = submittedYearInt < currYear ||
                        (currYear == submittedYearInt && submittedMonthInt < currMonth)


                // Missing or invalid data is reported before the date. isInvalid picks between the
                // two messages.
                if (!legal) {
                    if (isInvalid) {
                        progressBar?.visibility = View.GONE
                        btnSaveCard.isEnabled = true
                        Snackbar.make(
                            findViewById<View>(android.R.id.content),
                            "Ingresa una tarjeta válida.", Snackbar.LENGTH_SHORT
                        ).show()
                    } else {
                        progressBar?.visibility = View.GONE
                        btnSaveCard.isEnabled = true
                        Snackbar.make(
                            findViewById<View>(android.R.id.content),
                            "Ingresa los datos de la tarjeta.", Snackbar.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    // With today as March 2025 (25/3): 25/2 is rejected, 25/3 passes, and any
                    // month in 24 is rejected.
                    if (invalidDate) {
                        progressBar?.visibility = View.GONE
                        btnSaveCard.isEnabled = true
                        Snackbar.make(
                            findViewById<View>(android.R.id.content),
                            "La fecha de expiración no es válida.", Snackbar.LENGTH_SHORT
                        ).show()
                    } else {
                        // Same request as the edit path, but type carries the card type from
                        // getCreditCard.
                        val request = NewCardRequest(
                            type = validate,
                            number = cardInput,
                            month = monthStr,
                            year = yearStr,
                            cvv = cvcStr,
                            titular = cardName,
                            alias = cardAlias)
                        val response = service.createCardUser(DataNewCard(request)).await()

                        if (response.added == true) {
                            setResult(Activity.RESULT_OK, Intent())
                            finish()
                        } else {
                            progressBar?.visibility = View.GONE
                            btnSaveCard.isEnabled = true
                            Snackbar.make(
                                findViewById<View>(android.R.id.content),
                                "No se ha agregado  la tarjeta.", Snackbar.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }

        } catch (httpException: HttpException) {
            progressBar?.visibility = View.GONE
            btnSaveCard.isEnabled = true
            val message = try {
                // The error body is parsed as JSON whose "error" value is converted to text and
                // parsed again for "message". A null body (through !!) or any parse failure falls
                // back to transactionError.
                val exception = httpException.response()?.errorBody()!!.string()
                val errorjsonObject = JSONObject(exception)
                val errorjsonString = errorjsonObject.get("error").toString()
                val jsonObject = JSONObject(errorjsonString)
                jsonObject.getString("message")
            } catch (parseException: Exception) {
                getString(R.string.transactionError)
            }
            Snackbar.make(
                findViewById<View>(android.R.id.content),
                message,
                Snackbar.LENGTH_SHORT
            ).show()
        } catch (cancellation: CancellationException) {
            // Rethrown so cancellation ends the coroutine. This handler must come before the
            // Exception handler, because CancellationException is an Exception and would otherwise
            // be swallowed.
            throw cancellation
        } catch (e: Exception) {
            // Catches other failures, such as number parsing or network errors, and restores the
            // button and progress bar.
            progressBar?.visibility = View.GONE
            btnSaveCard.isEnabled = true
            e.printStackTrace()
            Snackbar.make(
                findViewById<View>(android.R.id.content),
                getString(R.string.transactionError),
                Snackbar.LENGTH_SHORT
            ).show()
        }
    }

}
