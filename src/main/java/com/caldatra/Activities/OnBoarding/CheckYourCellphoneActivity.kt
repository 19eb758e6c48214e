/*
 * Runs a two-step phone verification and returns the result to the activity that started it. The
 * user types a ten-character number, and a generate request asks the server for a code. The user
 * then types six characters into separate fields, and a validate request checks them. On success
 * the code and number go back to the caller. The steps share cellphone, codeBuilder and
 * newAccount. codeControl must run before validation, because it sets cellphone and wires the
 * confirm button, and it is reached either after a successful generate request or through the
 * had-code link. Both requests await a Retrofit call inside a main-dispatcher coroutine and report
 * failures as snackbars.
 */
package com.caldatra.Activities.OnBoarding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Network.AdminServices
import com.caldatra.Network.GenerateCodeParams
import com.caldatra.Network.GenerateCodeRequest
import com.caldatra.Network.RetrofitClient
import com.caldatra.Network.ValidateCodeParams
import com.caldatra.Network.ValidateCodeRequest
import com.caldatra.R
import com.caldatra.Utils.Session
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException

/**
 * Started for a result: it finishes with RESULT_OK and "code" and "cellphone" extras after a
 * successful validation, or with RESULT_CANCELED from the toolbar home arrow.
 */
class CheckYourCellphoneActivity : AppCompatActivity() {
      //Session
      private val session: Session = Session()

      //Analytics
      private val mFirebaseAnalytics: AppFirebaseAnalytics = AppFirebaseAnalytics()

      //UI Properties
      var newAccount: Boolean = false
      /**
       * Set from the trimmed phone field by generateCode and codeControl. validateCode reads it
       * and is only launched from the confirm button that codeControl wires, so it has been
       * assigned by then.
       */
      private lateinit var cellphone: String
      /**
       * The six code fields joined in order on confirm: "1","2","3","4","5","6" gives "123456". It
       * is sent for validation and, on success, returned to the caller.
       */
      private var codeBuilder: String = ""
      /**
       * Holds the latest send-code coroutine so onDestroy can cancel it. Each press of the send
       * button overwrites it with the new job.
       */
      private var generateCodeJob: Job? = null

      /**
       * Reads the "newAccount" boolean extra, which is false when there are no extras or the key
       * is missing. That flag is forwarded in both the generate and validate requests. The method
       * then wires three entry points: the resend link, the had-code link and the send button.
       */
      override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            //Set view content
            setContentView(R.layout.activity_check_your_cellphone)
            //Session
            session.init(this)
            //Analytics
            mFirebaseAnalytics.init(this, session.getAnalyticsId(), "OnBoarding_validateCellPhone")
            //Get received about being a new account request
            val extras = this.intent.extras
            //Check if it's a new account
            newAccount = extras?.getBoolean("newAccount") ?: false
            //Resend code button
            val tvReSendCode: TextView? = findViewById<TextView>(R.id.tvReSendCode)
            // Goes back to the phone step. The user gets a new code by pressing btnSendCode again,
            // which reruns generateCode.
            tvReSendCode?.setOnClickListener {
                  val llCaptureCellphoneContainer: LinearLayout? = findViewById(R.id.llCaptureCellphoneContainer)
                  llCaptureCellphoneContainer?.visibility = View.VISIBLE
                  val llCaptureCodeContainer: LinearLayout? = findViewById(R.id.llCaptureCodeContainer)
                  llCaptureCodeContainer?.visibility = View.GONE
            }
            //Has a code
            val tvHadCode: TextView? = findViewById(R.id.tvHadCode)
            // Skips sending a code and jumps straight to code entry, showing the resend link
            // instead of a countdown. codeControl then takes the number from the phone field
            // exactly as typed.
            tvHadCode?.setOnClickListener {
                  val llCaptureCellphoneContainer: LinearLayout? = findViewById(R.id.llCaptureCellphoneContainer)
                  llCaptureCellphoneContainer?.visibility = View.GONE
                  val llCaptureCodeContainer: LinearLayout? = findViewById(R.id.llCaptureCodeContainer)
                  llCaptureCodeContainer?.visibility = View.VISIBLE
                  val tvCountCodeReSend: TextView? = findViewById(R.id.tvCountCodeReSend)
                  tvCountCodeReSend?.visibility = View.GONE
                  val tvReSendCode: TextView? = findViewById(R.id.tvReSendCode)
                  tvReSendCode?.visibility = View.VISIBLE
                  //Set code process
                  codeControl()
            }
            //Set toolbar
            setToolbar()
            //Button to send code
            val btValidate: Button? = findViewById<Button>(R.id.btnSendCode)
            btValidate?.setOnClickListener {
                  // Runs on the main dispatcher so generateCode can suspend on the network call
                  // and then touch views directly when it resumes.
                  generateCodeJob = GlobalScope.launch(Dispatchers.Main) {
                        generateCode()
                  }
            }
      }

      /**Generate temporary code*/
      private suspend fun generateCode() {
            //Get cellphone
            val tiCellphone: TextInputEditText? = findViewById(R.id.tiCellphone)
            // Calling toString on a null text gives the four-character "null", which fails the
            // length check below.
            cellphone = tiCellphone?.text.toString().trim()
            //Check if cellphone is valid
            if (cellphone.length != 10) {
                  // Only the trimmed length is checked, not the characters. " 5512345678 " becomes
                  // ten characters and passes, while a nine-character entry shows this snackbar
                  // and sends no request.
                  Snackbar.make(findViewById(android.R.id.content), "Número de celular no válido.", Snackbar.LENGTH_SHORT).show()
                  return
            }
            // A failed HTTP response is read for its server message. A CancellationException is
            // rethrown, and any other failure shows the generic unexpected_error text.
            try {
                  //Generate instance
                  val services: AdminServices = RetrofitClient.buildService(AdminServices::class.java, this)
                  //Build params
                  val codeParams = GenerateCodeParams(cellphone, newAccount)
                  // Wraps the number and the newAccount flag. The same two values go into the
                  // validate request later.
                  val request = GenerateCodeRequest(codeParams)
                  //Make request and await
                  val response = services.generateCode(request).await()
                  //Check response
                  if (response.success) {
                        //Hide phone input
                        val llCaptureCellphoneContainer: LinearLayout? = findViewById(R.id.llCaptureCellphoneContainer)
                        // On success the screen switches from phone entry to code entry. success
                        // and error are checked separately, not as if/else, so a response carrying
                        // both would switch screens and also show the error.
                        llCaptureCellphoneContainer?.visibility = View.GONE
                        //Show code input
                        val llCaptureCodeContainer: LinearLayout? = findViewById(R.id.llCaptureCodeContainer)
                        llCaptureCodeContainer?.visibility = View.VISIBLE
                        //Update title
                        val tvTitle: TextView = findViewById(R.id.tvTitle)
                        // Only this text view's title changes; the toolbar title set in setToolbar
                        // stays.
                        tvTitle.text = "Ingresa el código de verificación"
                        val tvCountCodeReSend: TextView? = findViewById(R.id.tvCountCodeReSend)
                        // The countdown text replaces the resend link until the timer below
                        // finishes, so a new code cannot be requested from this screen meanwhile.
                        tvCountCodeReSend?.visibility = View.VISIBLE
                        val tvReSendCode: TextView? = findViewById(R.id.tvReSendCode)
                        tvReSendCode?.visibility = View.GONE
                        //Set code process
                        codeControl()
                        //Count down to re-send code
                        object : CountDownTimer(120000, 1000) {
                              // The timer runs 120000 ms with a tick every 1000 ms. Each tick
                              // truncates the time left to whole seconds, so 45300 ms left shows
                              // "Espera 45 segundo(s)…".
                              override fun onTick(millisUntilFinished: Long) {
                                    val tvCountCodeReSend: TextView? = findViewById(R.id.tvCountCodeReSend)
                                    tvCountCodeReSend?.text = "Espera " + TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + " segundo(s) para re-enviar un código."
                              }

                              // After two minutes the countdown hides and the resend link appears,
                              // leading back to the phone step.
                              override fun onFinish() {
                                    val tvCountCodeReSend: TextView? = findViewById(R.id.tvCountCodeReSend)
                                    tvCountCodeReSend?.visibility = View.GONE
                                    val tvReSendCode: TextView? = findViewById(R.id.tvReSendCode)
                                    tvReSendCode?.visibility = View.VISIBLE
                              }
                        }.start()
                  }
                  //Check for errors in response
                  if (response.error != null) {
                        // Shows the server's error message. message.toString() turns a null
                        // message into the text "null".
                        Snackbar.make(findViewById(android.R.id.content), response.error!!.message.toString(), Snackbar.LENGTH_SHORT).show()
                  }
            } catch (ex: HttpException) {
                  //Read error message
                  val message = try {
                        // Expects an error body shaped like {"error":{"message":"…"}}. The inner
                        // object is turned back into text, parsed again, and its "message" read. A
                        // null body (through !!), non-JSON text, a missing key, or an "error"
                        // value that is a plain string all throw and fall back to
                        // unexpected_error.
                        val errorBody = ex.response()?.errorBody()!!.string()
                        val body = JSONObject(errorBody)
                        val error = body.get("error").toString()
                        val data = JSONObject(error)
                        data.getString("message")
                  } catch (parseEx: java.lang.Exception) {
                        getString(R.string.unexpected_error)
                  }
                  // Shows either the server message or the fallback from the parse above.
                  Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show()
            } catch (ex: CancellationException) {
                  // Rethrown before the generic Exception catch, which would otherwise swallow the
                  // cancellation from onDestroy and show an error snackbar for it.
                  throw ex
            } catch (ex: java.lang.Exception) {
                  //Log error
                  ex.printStackTrace()
                  //Show message
                  Snackbar.make(findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
            }
      }

      /**Validate temporary code*/
      private suspend fun validateCode() {
            // Sends codeBuilder with cellphone and newAccount. Any error path except an HTTP error
            // also resets the six code fields.
            try {
                  //Generate instance
                  val services: AdminServices = RetrofitClient.buildService(AdminServices::class.java, this)
                  //Build params
                  val validateCodeParams = ValidateCodeParams(codeBuilder, cellphone, newAccount)
                  // codeBuilder was already checked to be exactly six characters by the confirm
                  // button before this coroutine started.
                  val request = ValidateCodeRequest(validateCodeParams)
                  //Make request and await
                  val response = services.validateCode(request).await()
                  //Check response
                  if (response.success) {
                        //Go back
                        val returnIntent = Intent()
                        // The caller receives the code and the number under these keys together
                        // with RESULT_OK, then the activity closes.
                        returnIntent.putExtra("code", codeBuilder)
                        returnIntent.putExtra("cellphone", cellphone)
                        setResult(RESULT_OK,returnIntent)
                        finish()
                  }
                  //Check for errors in response
                  if (response.error != null) {
                        //Reset code inputs
                        codeControl()
                        //Show alert
                        Snackbar.make(findViewById(android.R.id.content), response.error!!.message.toString(), Snackbar.LENGTH_SHORT).show()
                  }
            } catch (ex: HttpException) {
                  //Read error message
                  val message = try {
                        // Same error-body parse as in generateCode. Unlike the generic catch
                        // below, an HTTP error leaves the typed code in the fields.
                        val errorBody = ex.response()?.errorBody()!!.string()
                        val body = JSONObject(errorBody)
                        val error = body.get("error").toString()
                        val data = JSONObject(error)
                        data.getString("message")
                  } catch (parseEx: java.lang.Exception) {
                        getString(R.string.unexpected_error)
                  }
                  //Show alert
                  Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show()
            } catch (ex: java.lang.Exception) {
                  // Clears and rewires the six fields before the message, so the user retypes the
                  // whole code from the first field.
                  codeControl()
                  //Log error
                  ex.printStackTrace()
                  //Show message
                  Snackbar.make(findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
            }
      }

      /**Code control*/
      private fun codeControl() {
            //Get cellphone
            val tiCellphone: TextInputEditText? = findViewById(R.id.tiCellphone)
            // Refreshes cellphone from the phone field on every call. This way the had-code path,
            // which never runs generateCode, still sets the number that validateCode sends.
            cellphone = tiCellphone?.text.toString().trim()
            //Reset inputs
            findViewById<TextInputEditText>(R.id.tiCodeChar1)?.setText("")
            // Empties every code field so entry restarts from the first one.
            findViewById<TextInputEditText>(R.id.tiCodeChar2)?.setText("")
            findViewById<TextInputEditText>(R.id.tiCodeChar3)?.setText("")
            findViewById<TextInputEditText>(R.id.tiCodeChar4)?.setText("")
            findViewById<TextInputEditText>(R.id.tiCodeChar5)?.setText("")
            findViewById<TextInputEditText>(R.id.tiCodeChar6)?.setText("")
            // Gray marks a field that is not yet filled. The watchers below switch a field to the
            // accent border once it holds exactly one character.
            findViewById<TextInputEditText>(R.id.tiCodeChar1)?.background = getDrawable(R.drawable.round_input_bordergray)
            findViewById<TextInputEditText>(R.id.tiCodeChar2)?.background = getDrawable(R.drawable.round_input_bordergray)
            findViewById<TextInputEditText>(R.id.tiCodeChar3)?.background = getDrawable(R.drawable.round_input_bordergray)
            findViewById<TextInputEditText>(R.id.tiCodeChar4)?.background = getDrawable(R.drawable.round_input_bordergray)
            findViewById<TextInputEditText>(R.id.tiCodeChar5)?.background = getDrawable(R.drawable.round_input_bordergray)
            findViewById<TextInputEditText>(R.id.tiCodeChar6)?.background = getDrawable(R.drawable.round_input_bordergray)
            //Keyboard
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            //Try to show keyboard
            findViewById<TextInputEditText>(R.id.tiCodeChar1)?.requestFocus()
            // Focus moves to the first field at once. The keyboard request is posted to run 1000
            // ms later instead of immediately.
            findViewById<TextInputEditText>(R.id.tiCodeChar1)?.isCursorVisible = true
            // The delayed call shows the keyboard for the first code field with SHOW_IMPLICIT.
            findViewById<TextInputEditText>(R.id.tiCodeChar1).postDelayed(
                { imm.showSoftInput(findViewById<TextInputEditText>(R.id.tiCodeChar1), InputMethodManager.SHOW_IMPLICIT) },
                1000
            )
            //Listen for text changes on character one
            findViewById<TextInputEditText>(R.id.tiCodeChar1)?.addTextChangedListener(object : TextWatcher {
                  override fun afterTextChanged(s: Editable) {}
                  override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                  override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        // A field holding exactly one character gets the accent border and passes
                        // focus and the keyboard to the next field. Zero characters, as after a
                        // deletion, or more than one turns it gray again and leaves focus where it
                        // is.
                        if (findViewById<TextInputEditText>(R.id.tiCodeChar1)?.length() == 1) {
                              findViewById<TextInputEditText>(R.id.tiCodeChar1)?.background = getDrawable(R.drawable.round_input_borderaccent)
                              findViewById<TextInputEditText>(R.id.tiCodeChar1)?.clearFocus()
                              findViewById<TextInputEditText>(R.id.tiCodeChar2)?.requestFocus()
                              findViewById<TextInputEditText>(R.id.tiCodeChar2)?.isCursorVisible = true
                              imm.showSoftInput(findViewById<TextInputEditText>(R.id.tiCodeChar2), InputMethodManager.SHOW_IMPLICIT)
                        } else {
                              findViewById<TextInputEditText>(R.id.tiCodeChar1)?.background = getDrawable(R.drawable.round_input_bordergray)
                        }
                  }
            })
            //Listen for text changes on character two
            findViewById<TextInputEditText>(R.id.tiCodeChar2)?.addTextChangedListener(object : TextWatcher {
                  override fun afterTextChanged(s: Editable) {}
                  override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                  override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        // Same rule as the first field, handing focus from the second field to the
                        // third.
                        if (findViewById<TextInputEditText>(R.id.tiCodeChar2)?.length() == 1) {
                              findViewById<TextInputEditText>(R.id.tiCodeChar2)?.background = getDrawable(R.drawable.round_input_borderaccent)
                              findViewById<TextInputEditText>(R.id.tiCodeChar2)?.clearFocus()
                              findViewById<TextInputEditText>(R.id.tiCodeChar3)?.requestFocus()
                              findViewById<TextInputEditText>(R.id.tiCodeChar3)?.isCursorVisible = true
                              imm.showSoftInput(findViewById<TextInputEditText>(R.id.tiCodeChar3), InputMethodManager.SHOW_IMPLICIT)
                        } else {
                              findViewById<TextInputEditText>(R.id.tiCodeChar2)?.background = getDrawable(R.drawable.round_input_bordergray)
                        }
                  }
            })
            //Listen for text changes on character three
            findViewById<TextInputEditText>(R.id.tiCodeChar3)?.addTextChangedListener(object : TextWatcher {
                  override fun afterTextChanged(s: Editable) {}
                  override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                  override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        // Same rule, handing focus from the third field to the fourth.
                        if (findViewById<TextInputEditText>(R.id.tiCodeChar3)?.length() == 1) {
                              findViewById<TextInputEditText>(R.id.tiCodeChar3)?.background = getDrawable(R.drawable.round_input_borderaccent)
                              findViewById<TextInputEditText>(R.id.tiCodeChar3)?.clearFocus()
                              findViewById<TextInputEditText>(R.id.tiCodeChar4)?.requestFocus()
                              findViewById<TextInputEditText>(R.id.tiCodeChar4)?.isCursorVisible = true
                              imm.showSoftInput(findViewById<TextInputEditText>(R.id.tiCodeChar4), InputMethodManager.SHOW_IMPLICIT)
                        } else {
                              findViewById<TextInputEditText>(R.id.tiCodeChar3)?.background = getDrawable(R.drawable.round_input_bordergray)
                        }
                  }
            })
            //Listen for text changes on character four
            findViewById<TextInputEditText>(R.id.tiCodeChar4)?.addTextChangedListener(object : TextWatcher {
                  override fun afterTextChanged(s: Editable) {}
                  override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                  override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        // Same rule, handing focus from the fourth field to the fifth.
                        if (findViewById<TextInputEditText>(R.id.tiCodeChar4)?.length() == 1) {
                              findViewById<TextInputEditText>(R.id.tiCodeChar4)?.background = getDrawable(R.drawable.round_input_borderaccent)
                              findViewById<TextInputEditText>(R.id.tiCodeChar4)?.clearFocus()
                              findViewById<TextInputEditText>(R.id.tiCodeChar5)?.requestFocus()
                              findViewById<TextInputEditText>(R.id.tiCodeChar5)?.isCursorVisible = true
                              imm.showSoftInput(findViewById<TextInputEditText>(R.id.tiCodeChar5), InputMethodManager.SHOW_IMPLICIT)
                        } else {
                              findViewById<TextInputEditText>(R.id.tiCodeChar4)?.background = getDrawable(R.drawable.round_input_bordergray)
                        }
                  }
            })
            //Listen for text changes on character five
            findViewById<TextInputEditText>(R.id.tiCodeChar5)?.addTextChangedListener(object : TextWatcher {
                  override fun afterTextChanged(s: Editable) {}
                  override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                  override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        // Same rule, handing focus from the fifth field to the last.
                        if (findViewById<TextInputEditText>(R.id.tiCodeChar5)?.length() == 1) {
                              findViewById<TextInputEditText>(R.id.tiCodeChar5)?.background = getDrawable(R.drawable.round_input_borderaccent)
                              findViewById<TextInputEditText>(R.id.tiCodeChar5)?.clearFocus()
                              findViewById<TextInputEditText>(R.id.tiCodeChar6)?.requestFocus()
                              findViewById<TextInputEditText>(R.id.tiCodeChar6)?.isCursorVisible = true
                              imm.showSoftInput(findViewById<TextInputEditText>(R.id.tiCodeChar6), InputMethodManager.SHOW_IMPLICIT)
                        } else {
                              findViewById<TextInputEditText>(R.id.tiCodeChar5)?.background = getDrawable(R.drawable.round_input_bordergray)
                        }
                  }
            })
            //Listen for text changes on character six
            findViewById<TextInputEditText>(R.id.tiCodeChar6)?.addTextChangedListener(object : TextWatcher {
                  override fun afterTextChanged(s: Editable) {}
                  override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                  override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        // The last field has no field after it, so one character only marks it and
                        // drops its focus. Confirming is left to the button.
                        if (findViewById<TextInputEditText>(R.id.tiCodeChar6)?.length() == 1) {
                              findViewById<TextInputEditText>(R.id.tiCodeChar6)?.background = getDrawable(R.drawable.round_input_borderaccent)
                              findViewById<TextInputEditText>(R.id.tiCodeChar6)?.clearFocus()
                        } else {
                              findViewById<TextInputEditText>(R.id.tiCodeChar6)?.background = getDrawable(R.drawable.round_input_bordergray)
                        }
                  }
            })
            //Button to validate
            val btValidate: Button? = findViewById<Button>(R.id.btnConfirmCode)
            // Calling setOnClickListener again on a later codeControl call replaces this listener
            // rather than adding a second one.
            btValidate?.setOnClickListener {
                  // Each field's text is trimmed before joining, so spaces do not count toward the
                  // required length.
                  val code1 = findViewById<TextInputEditText>(R.id.tiCodeChar1).text?.trim()
                  val code2 = findViewById<TextInputEditText>(R.id.tiCodeChar2).text?.trim()
                  val code3 = findViewById<TextInputEditText>(R.id.tiCodeChar3).text?.trim()
                  val code4 = findViewById<TextInputEditText>(R.id.tiCodeChar4).text?.trim()
                  val code5 = findViewById<TextInputEditText>(R.id.tiCodeChar5).text?.trim()
                  val code6 = findViewById<TextInputEditText>(R.id.tiCodeChar6).text?.trim()
                  codeBuilder = StringBuilder().append(code1).append(code2).append(code3).append(code4).append(code5).append(code6).toString()
                  // Exactly six characters are required. With one empty field, "12" + "" + "456"
                  // gives "12456", five characters, so the invalidCode snackbar shows and no
                  // request is sent.
                  if (codeBuilder.length != 6) {
                        Snackbar.make(findViewById(android.R.id.content), getString(R.string.invalidCode), Snackbar.LENGTH_SHORT).show()
                        return@setOnClickListener
                  }
                  // Validation runs in its own main-dispatcher coroutine so validateCode can await
                  // the call and then update views or finish the activity.
                  GlobalScope.launch(Dispatchers.Main) {
                        validateCode()
                  }
            }
      }

      /**
       * Sets up the action bar with the back arrow and title. The arrow's press is handled in
       * onOptionsItemSelected.
       */
      private fun setToolbar() {
            //Set toolbar
            val toolbar: Toolbar = findViewById(R.id.main_toolbar)
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
            supportActionBar?.title = "Un último paso"
      }

      /**
       * The home arrow ends the flow with RESULT_CANCELED and an empty intent, so the caller gets
       * no code or number. Other items go to the default handling.
       */
      override fun onOptionsItemSelected(item: MenuItem): Boolean {
            return when (item.itemId) {
                  android.R.id.home -> {
                        setResult(RESULT_CANCELED,Intent())
                        finish()
                        true
                  }
                  else -> super.onOptionsItemSelected(item)
            }
      }

      /**
       * Cancels a send request still in flight. generateCode rethrows the resulting
       * CancellationException, so no snackbar appears for it.
       */
      override fun onDestroy() {
            generateCodeJob?.cancel()
            super.onDestroy()
      }
}
