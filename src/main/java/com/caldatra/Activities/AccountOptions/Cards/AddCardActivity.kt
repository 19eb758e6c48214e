/*
 * Lets the user add a new payment card or edit the alias of a stored one. The optional "card"
 * extra decides the mode: when it holds a stored card, the fields are prefilled with masked values
 * and locked. The save button branches on the "platform" extra. saveCard checks the fields and
 * posts them through AdminServices.createCardUser. addToken checks the fields with the Openpay
 * CardValidator and asks Openpay for a token; the result comes back to this activity's
 * OperationCallBack methods, and onSuccess, getDeviceID and saveCardOpenPay then post the
 * tokenised card. cardInput holds the raw digits kept in step by the card-number watcher, and
 * onSuccess reads the month, year, holderName and alias that addToken stored.
 */
package com.caldatra.Activities.AccountOptions.Cards

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.ixtetec.OpenPay.OpenPayApp
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Network.AdminServices
import com.caldatra.Network.CardDetailOpenPay
import com.caldatra.Network.CardInfoOpenPay
import com.caldatra.Network.CardOpenPayReques
import com.caldatra.Network.CardResponse
import com.caldatra.Network.DataNewCard
import com.caldatra.Network.DataNewCardOpenPay
import com.caldatra.Network.NewCardRequest
import com.caldatra.Network.RetrofitClient
import com.caldatra.R
import com.caldatra.Utils.Session
import com.caldatra.Utils.Utilities
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.activity_add_card.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import mx.openpay.android.Openpay
import mx.openpay.android.OperationCallBack
import mx.openpay.android.OperationResult
import mx.openpay.android.exceptions.OpenpayServiceException
import mx.openpay.android.exceptions.ServiceUnavailableException
import mx.openpay.android.model.Card
import mx.openpay.android.model.Token
import mx.openpay.android.validation.CardValidator
import org.json.JSONObject
import retrofit2.HttpException
import java.util.Calendar

/**
 * The activity is also the Openpay token callback, so createToken(card, this) in addToken delivers
 * its outcome to onSuccess, onError or onCommunicationError below.
 */
@Suppress("NAME_SHADOWING")
class AddCardActivity : AppCompatActivity(), OperationCallBack<Token> {
    /**
     * Length of the formatted card-number text after the watcher's last rewrite, or 0 when the
     * field is empty. Comparing it with the new text length tells an insertion from a deletion.
     */
    var auxCardLength: Int = 0
    /**
     * Expiry month and year as numbers, set by addToken from the fields (0 when empty). onSuccess
     * sends them as strings.
     */
    var month = 0
    var year = 0
    private val session = Session()
    /**
     * Starts true and becomes false once a stored card is parsed in onCreate. While it is false,
     * the month, year and number watchers do nothing.
     */
    var addCard = true
    /**
     * In add mode these are the digits typed so far, without separators. In edit mode they are the
     * stored card's number field.
     */
    var cardInput = ""
    /**
     * Re-entry guard for the card-number watcher. The watcher's own setText fires afterTextChanged
     * again; the flag is false then, so that nested call only turns the flag back to true instead
     * of handling the text a second time.
     */
    var validate = true
    /**
     * The stored card being edited, or null in add mode. A non-null value selects the update
     * branch of saveCard and the edit title in setToolbar.
     */
    private var card: CardResponse? = null
    private var mFirebaseAnalytics = AppFirebaseAnalytics()

    /**
     * Read from the "platform" extra. Any value other than "netpay", "all" or "openPay" leaves the
     * save button without an action.
     */
    var platform : String = "netpay"
    /**
     * Assigned only in addToken. getDeviceID reads it, and is reached only through onSuccess for a
     * token this instance requested.
     */
    lateinit var openpay : Openpay
    /**
     * Snapshots of the field values taken by addToken. onSuccess later sends holderName and alias;
     * cardNumber and cvv are used only for validation.
     */
    var holderName = ""
    var cardNumber = ""
    var cvv = ""
    var alias = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_card)
        // The watchers are installed before the edit-mode setText calls below, so they fire for
        // those calls. addCard is set to false first, which makes them skip.
        setControls()
        session.init(this)
        val extras = intent.extras
        // Letters typed into the holder-name field are forced to upper case.
        tvCardName.filters = arrayOf<InputFilter>(InputFilter.AllCaps())
        platform = intent?.extras?.getString("platform")?:"netpay"
        val card = extras?.getString("card")
        // A "card" extra means edit mode; without it the screen adds a new card.
        if(card != null){
            mFirebaseAnalytics.init(this, session.getAnalyticsId(), "Account_editCard")
            val gson = Gson()
            val type = object : TypeToken<CardResponse?>() {}.type
            this.card = gson.fromJson(card, type)
            if(this.card != null){
                // This must happen before the setText calls that follow; otherwise the watchers
                // would treat the masked placeholders as user input.
                addCard = false
            }
            tvMonth?.setText("••")
            tvYear?.setText("••")
            tvCardAlias?.setText(this.card!!.alias)
            tvCardName?.setText(this.card!!.titular)
            // Only the stored number is shown, after a masked prefix. cardInput keeps that same
            // value for saveCard.
            val card = "•••• •••• •••• " + this.card!!.number
            this.cardInput = this.card!!.number
            tvCardNumber?.setText(card)
            val util = Utilities()
            // getCreditCard returns the card type as a string. "american-express" gets a four-dot
            // CVV mask, and every other type gets three.
            val type_card = util.getCreditCard(this.card!!.number)
            if(type_card == "american-express")tvCVV?.setText("••••")
            else tvCVV?.setText("•••")
            // Every card field except the alias is locked, so the alias is the only value the user
            // can change in edit mode.
            tvMonth?.isEnabled = false
            tvYear?.isEnabled = false
            tvCardName?.isEnabled = false
            tvCardNumber?.isEnabled = false
            tvCVV?.isEnabled = false
        }else{
            mFirebaseAnalytics.init(this, session.getAnalyticsId(), "Account_addCard")
        }
        // Called after the card is parsed because the toolbar title depends on whether card is
        // null.
        setToolbar()
    }

    private fun setControls() {
        val calendar = Calendar.getInstance()
        // The last two characters of the four-digit year, so it compares directly with the
        // two-digit year typed in tvYear.
        val year = calendar[Calendar.YEAR].toString().substring(2)
        val actual_year_ = year.toInt()
        // Calendar.MONTH is zero-based, so January is 0 here.
        val actual_month_ = calendar[Calendar.MONTH]
        // Local flag captured by both watchers. The year watcher overwrites whatever the month
        // watcher last set.
        var validate_month = false


        tvMonth?.addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Keeps the month at two digits within 12. Typing "1" then "3" gives 13, which is
            // reset to "1"; typing "2" then "5" gives 25, which is reset to "2"; "05" and "12"
            // stay. The reset only runs when m is at least actual_month_.
            override fun afterTextChanged(s: Editable?) {
               if(addCard){
                   val month = s.toString().trim()
                   if(month.isNotEmpty()){
                        val first = month[0].toString()
                        val m = month.toInt()
                        if(m >= actual_month_){
                            validate_month = true
                            if(first == "1"){
                                if(m > 12){
                                    tvMonth.setText("1")
                                }
                            }else{
                                if(first != "0" && m > 12){
                                    tvMonth.setText(first)
                                }
                            }
                        }
                        else validate_month = false
                   }
               }
            }

        })

        // Sets validate_month to whether the typed two-digit year is at least the current one.
        tvYear?.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {
               if(addCard){
                   val y = s.toString().trim()
                   if(y.isNotEmpty()){
                       validate_month = y.toInt() >= actual_year_
                   }
               }
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })


        // Each tap starts a new save; saveCard runs on the main dispatcher because it touches
        // views between its suspending network calls.
        btnSaveCard?.setOnClickListener {
            // "openPay" tokenises the card; "netpay" and "all" (the account's card list, whose
            // edits go to the same call) save it with saveCard.
            if(platform == "netpay" || platform == "all") GlobalScope.launch(context = Dispatchers.Main){ saveCard() }
            if(platform == "openPay") addToken()
        }
        tvCardNumber?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if(validate){
                    if(addCard){
                        validate = false
                        if (s == null || s.isEmpty()) {
                            cardInput = ""
                            auxCardLength = 0
                        } else {
                            // cardInput holds the raw digits and the field shows them formatted.
                            // auxCardLength is the formatted length after the last edit. A longer
                            // text means characters were typed or pasted at the end, and the digits
                            // after the old text are appended: cardInput "411" plus a typed "1"
                            // gives "4111".
                            if (auxCardLength < s.length) { // se escribieron caracteres nuevos: se agregan al número
                                // Only digits from the newly added tail are kept, so spaces are
                                // dropped. A paste can add several digits at once.
                                val firstDigit = s.subSequence(auxCardLength, s.length).filter { it.isDigit() }.toString()
                                cardInput += firstDigit
                                tvCardNumber.setText(Utilities().formatCard(cardInput))
                                // After each reformat the cursor goes to the end, because the
                                // formatted text replaces the whole field.
                                tvCardNumber.setSelection(
                                    tvCardNumber.text!!.length
                                )
                                // The length is taken from the formatted string, so the next edit
                                // is compared with what the field actually shows.
                                auxCardLength = Utilities().formatCard(cardInput).length
                            } else {
                                // A text that is not longer is treated as one deletion, and the
                                // last raw digit is removed ("4111" becomes "411"), whichever
                                // character was deleted.
                                cardInput = cardInput.substring(0, cardInput.length - 1)
                                tvCardNumber.setText(Utilities().formatCard(cardInput))
                                tvCardNumber.setSelection(
                                    tvCardNumber.text!!.length
                                )
                                auxCardLength = Utilities().formatCard(cardInput).length
                            }
                        }
                    }
                }else{
                    // This is the nested call caused by the setText above; it only re-arms the
                    // guard for the next real edit.
                    validate = true
                }
            }
        })
        // Any key press re-arms the guard. Returning false lets the EditText still handle the key
        // normally.
        tvCardNumber.setOnKeyListener { v: View?, keyCode: Int, event: KeyEvent? ->
            validate = true
            false
        }
    }

    private fun setToolbar(){
        val toolbar: Toolbar = findViewById(R.id.main_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        // The title follows the mode that onCreate picked from the "card" extra.
        if(card != null) supportActionBar?.title = "Editar tarjeta"
        else supportActionBar?.title = "Agregar tarjeta."
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * The toolbar's up arrow closes the screen without calling setResult, so the caller receives
     * the default cancelled result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The field texts are read at call time. createCardUser(...).await() suspends on the main
     * dispatcher instead of blocking it.
     */
    private suspend fun saveCard(){
        try{
            progressBar?.visibility = View.VISIBLE
            progressBar?.bringToFront()
            val apiService= RetrofitClient.buildService(AdminServices::class.java, this)
            val month = tvMonth.text.toString().trim()
            val year = tvYear.text.toString().trim()
            val cvv = tvCVV.text.toString().trim()
            val name = tvCardName.text.toString().trim()
            val alias = tvCardAlias.text.toString().trim()
            // Edit mode sends an empty type, cardInput and the current field texts, with no local
            // checks.
            if(card != null){
                //actualizar la tarjeta
                val newCard = NewCardRequest("",cardInput,month,year,cvv,name,alias)
                val add_card_request = apiService.createCardUser(DataNewCard(newCard)).await()
                if(add_card_request.added){
                    progressBar?.visibility = View.GONE
                    Snackbar.make(
                        window.decorView.findViewById(android.R.id.content),
                        "Tarjeta guardada correctamente.",
                        Snackbar.LENGTH_SHORT
                    ).show()
                    // The Handler is created on the main thread. The 2000 ms delay keeps the
                    // confirmation snackbar visible before RESULT_OK is set and the screen closes.
                    val h = Handler()
                    h.postDelayed({
                        val returnIntent = Intent()
                        setResult(Activity.RESULT_OK, returnIntent)
                        finish()
                    }, 2000)
                }else{
                    progressBar?.visibility = View.GONE
                    btnSaveCard?.isEnabled = true
                }
            }else{
                //agregar tarjeta
                val generatedCardType = Utilities().getCreditCard(cardInput)
                var validate = true
                var cardNumberErrorShow = false
                // The CVV needs at least 4 characters for "american-express" and at least 3 for
                // any other valid type. For example, "123" fails for an american-express number
                // and passes for the others. An empty number fails outright.
                if (cardInput.isNotEmpty()) {
                    if (generatedCardType == "american-express") {
                        if (cvv.isEmpty() || cvv.length < 4) validate = false
                    } else {
                        if (generatedCardType == "invalid") {
                            validate = false
                            cardNumberErrorShow = true
                        } else if (cvv.isEmpty() || cvv.length < 3) validate = false
                    }
                } else validate = false
                if (month.isEmpty()) validate = false
                if (year.isEmpty()) validate = false
                if (name.isEmpty()) validate = false
                val calendar = Calendar.getInstance()
                val yearS = calendar[Calendar.YEAR].toString()
                val yearN = yearS.substring(2, yearS.length).toInt()
                // Calendar.MONTH empieza en 0, el mes de la tarjeta en 1
                val monthN = calendar[Calendar.MONTH] + 1
                // An empty field becomes 0 so that the date check below fails rather than
                // throwing.
                val year1 = if (tvYear.text.isNullOrEmpty()) 0 else tvYear?.text.toString().trim().toInt()
                val month1 = if (tvMonth.text.isNullOrEmpty()) 0 else tvMonth?.text.toString().trim().toInt()
                // A month below 1, an earlier year, or the current year with an earlier month is
                // rejected. With the current
                // two-digit year typed, month 3 fails when monthN is 5 and month 5 passes. Empty
                // fields become 0.
                val valid_date = month1 >= 1 && (year1 > yearN || (year1 == yearN && month1 >= monthN))
                // Missing data is reported before the date, so each tap shows at most one
                // snackbar, and the request is sent only when both checks pass.
                if(!validate){
                    progressBar?.visibility = View.GONE
                    btnSaveCard.isEnabled = true
                    if(cardNumberErrorShow){
                        Snackbar.make(
                            window.decorView.findViewById(android.R.id.content),
                            "Ingresa una tarjeta válida.",
                            Snackbar.LENGTH_SHORT
                        ).show()
                    }else{
                        Snackbar.make(
                            window.decorView.findViewById(android.R.id.content),
                            "Ingresa los datos de la tarjeta.",
                            Snackbar.LENGTH_SHORT
                        ).show()
                    }
                    return
                }
                if(!valid_date){
                    progressBar?.visibility = View.GONE
                    btnSaveCard.isEnabled = true
                    Snackbar.make(
                        window.decorView.findViewById(android.R.id.content),
                        "La fecha de expiración no es válida.",
                        Snackbar.LENGTH_SHORT
                    ).show()
                    return
                }
                // Add mode sends the detected card type and the raw digits, not the formatted
                // text.
                val newCard = NewCardRequest(generatedCardType,cardInput,month,year,cvv,name,alias)
                //agregar la tarjeta
                val add_card_request = apiService.createCardUser(DataNewCard(newCard)).await()
                if(add_card_request.added){
                    progressBar?.visibility = View.GONE
                    Snackbar.make(
                        window.decorView.findViewById(android.R.id.content),
                        "Tarjeta guardada correctamente.",
                        Snackbar.LENGTH_SHORT
                    ).show()
                    val h = Handler()
                    h.postDelayed({
                        val returnIntent = Intent()
                        setResult(Activity.RESULT_OK, returnIntent)
                        finish()
                    }, 2000)
                }else{
                    progressBar?.visibility = View.GONE
                    btnSaveCard.isEnabled = true
                    Snackbar.make(
                        window.decorView.findViewById(android.R.id.content),
                        "No se ha agregado  la tarjeta.",
                        Snackbar.LENGTH_SHORT
                    ).show()
                }
            }
        }catch (e: HttpException){
            progressBar?.visibility = View.GONE
            try {
                val body = e.response()?.errorBody()!!.string()
                val errorObject = JSONObject(body)
                val json_error = errorObject.get("error").toString()
                val error = JSONObject(json_error)
                Snackbar.make(
                    this.window.decorView.findViewById(android.R.id.content),
                    error.getString("message"),
                    Snackbar.LENGTH_SHORT
                ).show()
            }catch (exception: Exception){
                Snackbar.make(
                    this.window.decorView.findViewById(android.R.id.content),
                    this.getString(R.string.transactionError),
                    Snackbar.LENGTH_SHORT
                ).show()
            }
        }catch (e: Exception){
            progressBar?.visibility = View.GONE
            e.printStackTrace()
            Snackbar.make(
                this.window.decorView.findViewById(android.R.id.content),
                this.getString(R.string.transactionError),
                Snackbar.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Checks run in a fixed order (holder name, number, expiry, CVV, alias). Each one runs only if
     * the previous checks passed, so only the first failure is shown. The Card is filled in even
     * when a check fails, but createToken is called only when every check passes. A null from
     * getOpenPay() throws at the !! and ends up in the catch below.
     */
    private fun addToken() {
        try {
            val op = OpenPayApp()
            op.OpenPayApp()
            this.openpay = op.getOpenPay()!!
            var validate = true
            val card = Card()

            //Setear nombre del titular
            this.holderName = tvCardName.text.toString().trim()
            card.holderName(this.holderName)
            validate = CardValidator.validateHolderName(this.holderName)
            if (!validate) {
                Snackbar.make(this.window.decorView.findViewById(android.R.id.content),
                    this.getString(R.string.invalid_holder_name),
                    Snackbar.LENGTH_LONG).show()
            }

            //Seteamos numero de la tarjeta
            this.cardNumber = this.cardInput
            card.cardNumber(this.cardNumber)
            if (validate) {
                validate = CardValidator.validateNumber(this.cardNumber)
                if (!validate) {
                    Snackbar.make(this.window.decorView.findViewById(android.R.id.content),
                        this.getString(R.string.invalid_card_number),
                        Snackbar.LENGTH_LONG).show()
                }
            }


            //Seteamos fecha de expiración:
            this.year = 0
            val year = tvYear.text.toString().trim()
            if (year.isNotEmpty()) this.year = year.toInt()

            this.month = 0
            val month = tvMonth.text.toString().trim()
            if (month.isNotEmpty()) this.month = month.toInt()

            if (validate) {
                validate = CardValidator.validateExpiryDate(this.month, this.year)
                if (!validate) {
                    Snackbar.make(this.window.decorView.findViewById(android.R.id.content),
                        this.getString(R.string.invalid_expire_date),
                        Snackbar.LENGTH_LONG).show()
                }
            }
            card.expirationMonth(this.month)
            card.expirationYear(this.year)

            //Seteamos el código de seguridad
            this.cvv = tvCVV.text.toString().trim()
            card.cvv2(this.cvv)
            if (validate) {
                // The card number is passed in together with the CVV.
                validate = CardValidator.validateCVV(this.cvv, this.cardNumber)
                if (!validate) {
                    Snackbar.make(this.window.decorView.findViewById(android.R.id.content),
                        this.getString(R.string.invalid_cvv),
                        Snackbar.LENGTH_LONG).show()
                }
            }

            //Seteamos alias
            this.alias = tvCardAlias.text.toString().trim()
            // The alias is required on this path, while saveCard accepts an empty alias.
            if (validate) {
                if (alias.isEmpty()) {
                    validate = false
                    Snackbar.make(this.window.decorView.findViewById(android.R.id.content),
                        this.getString(R.string.invalid_alias),
                        Snackbar.LENGTH_LONG).show()
                }
            }
            if (validate) {
                progressBar.visibility = View.VISIBLE
                progressBar.bringToFront()
                // The request completes asynchronously; the progress bar shown here is hidden by
                // whichever callback receives the outcome.
                openpay.createToken(card, this)
            }

        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Specific error codes map to their own string resources, and any other code, including a null
     * error, falls back to error_creating_card.
     */
    override fun onError(error: OpenpayServiceException?) {
        try {
            error?.printStackTrace()
            progressBar.visibility = View.GONE
            val errorMessageID = when (error?.errorCode) {
                3001 -> R.string.declined
                3002 -> R.string.expired
                3003 -> R.string.insufficient_funds
                3004 -> R.string.stolen_card
                3005 -> R.string.suspected_fraud
                2002 -> R.string.already_exists
                // OTRO ERROR
                else -> {
                    if (error?.description != null) {
                        val sERROR = error.description.toString()
                    }
                    R.string.error_creating_card
                }
            }
            Snackbar.make(this.window.decorView.findViewById(android.R.id.content),
                errorMessageID,
                Snackbar.LENGTH_LONG).show()
        }catch (exeption: Exception){
            exeption.printStackTrace()
        }
    }

    /**
     * Covers the case where the token service cannot be reached; the user gets the
     * communication_error message.
     */
    override fun onCommunicationError(error: ServiceUnavailableException?) {
        try{
            error?.printStackTrace()
            progressBar.visibility = View.GONE
            val errorMessageId = R.string.communication_error
            Snackbar.make(this.window.decorView.findViewById(android.R.id.content),
                errorMessageId,
                Snackbar.LENGTH_LONG).show()
        }catch (exeption: Exception){
            exeption.printStackTrace()
        }
    }

    /**
     * A null result only hides the progress bar. Otherwise the token's card details are wrapped
     * and passed on to getDeviceID.
     */
    override fun onSuccess(result: OperationResult<Token>?) {
        try {
            progressBar.visibility = View.GONE
            if(result != null){
                val token = result.result
                val card = token.card
                val cardDetail = CardDetailOpenPay(card.cardNumber,card.holderName,card.expirationYear,card.expirationMonth,null,null,card.brand)
                val cardInfoOpenPay = CardInfoOpenPay(token.id,cardDetail)
                // The request carries the values typed by the user, kept by addToken, and the card
                // details returned with the token. The number goes masked as the token gives it and
                // the CVV is not sent. Month and year go as Int-to-String, so "05" is sent as "5".
                getDeviceID(CardOpenPayReques(card.brand,card.cardNumber,this.month.toString(),this.year.toString(),"",this.holderName,this.alias,token.id,"", cardInfoOpenPay))
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Gets a device id from the Openpay device collector and attaches it to the request before
     * saving. The outer deviceId is set only when the id is non-empty, but the nested data object
     * always receives it, even when it is null or empty.
     */
    private fun getDeviceID(completeCard: CardOpenPayReques){
        try {
            val deviceData = this.openpay.deviceCollectorDefaultImpl
            // aqui obtenemos el device_id
            val device_id = deviceData.setup(this)
            val dataNewCard = DataNewCardOpenPay(completeCard,"")
            if (!device_id.isNullOrEmpty()) dataNewCard.deviceId = device_id
            dataNewCard.data!!.deviceId = device_id
            // The save runs on the main dispatcher because saveCardOpenPay updates views.
            GlobalScope.launch(context = Dispatchers.Main){
                saveCardOpenPay(dataNewCard)
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * On success the result is set and the screen closes immediately, without the delay used in
     * saveCard. The HttpException handling follows saveCard: show the server's message, or
     * transactionError if the body cannot be parsed. Any other exception shows unexpected_error.
     */
    suspend fun saveCardOpenPay(data: DataNewCardOpenPay){
        try {
            progressBar.visibility = View.VISIBLE
            progressBar.bringToFront()
            val apiService= RetrofitClient.buildService(AdminServices::class.java, this)
            // Inside apply, this is the response, so the activity is reached through
            // this@AddCardActivity.
            apiService.createCardOpenPay(data).await().apply {
                if(this.added){
                    setResult(RESULT_OK, Intent())
                    this@AddCardActivity.finish()
                }else{
                    Snackbar.make(this@AddCardActivity.window.decorView.findViewById(android.R.id.content),
                        "No se ha podido guardar la tarjeta",
                        Snackbar.LENGTH_SHORT).show()
                }
                progressBar.visibility = View.GONE
            }
        }catch (ex: HttpException){
            val message = getString(R.string.transactionError)
            try {
                val body = ex.response()?.errorBody()!!.string()
                val errorObject = JSONObject(body)
                val json_error = errorObject.get("error").toString()
                val error = JSONObject(json_error)
                Snackbar.make(this@AddCardActivity.window.decorView.findViewById(android.R.id.content),
                    error.getString("message"),
                    Snackbar.LENGTH_LONG).show()
                progressBar.visibility = View.GONE
            }catch (exception: Exception){
                progressBar.visibility = View.GONE
                Snackbar.make(this@AddCardActivity.window.decorView.findViewById(android.R.id.content),
                    message,
                    Snackbar.LENGTH_LONG).show()
            }
        }catch (e: Exception){
            progressBar.visibility = View.GONE
            Snackbar.make(this@AddCardActivity.window.decorView.findViewById(android.R.id.content),
                this.getString(R.string.unexpected_error),
                Snackbar.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }
}
