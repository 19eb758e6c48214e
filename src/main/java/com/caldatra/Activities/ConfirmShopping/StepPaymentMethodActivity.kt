/*
 * Lets the user choose how to pay during checkout, manage saved cards for the chosen method, and
 * pass the choice on to ConfirmShoppingActivity. onCreate starts getCheckoutInfo, which loads the
 * payment methods and the two card lists into PaymentMethodsAdapter. The adapter then calls back
 * through OnPaymentMethodClick for method taps, vale validation, card form data, card options and
 * saving. selectedPaymentMethod and selectedCard are the shared state that these paths update and
 * that the next button sends on as JSON extras. Cards for method id 5 are posted straight to the
 * backend by saveCard; for other methods addToken first gets an OpenPay token, whose result
 * arrives in onSuccess, gets a device id in getDeviceID and is posted by saveCardOpenPay. Results
 * from the confirmation, card editing and card picking screens come back through onActivityResult,
 * keyed by request code.
 */
package com.caldatra.Activities.ConfirmShopping

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixtetec.OpenPay.MessageDialogFragment
import com.ixtetec.OpenPay.OpenPayApp
import com.ixtetec.OpenPay.ProgressDialogFragment
import com.caldatra.Activities.AccountOptions.Cards.AddCardActivity
import com.caldatra.Activities.AccountOptions.Cards.CardsActivity
import com.caldatra.Adapters.PaymentMethodsAdapter
import com.caldatra.Clases.PaymentMethod
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Interfaces.OnPaymentMethodClick
import com.caldatra.Network.AdminServices
import com.caldatra.Network.CardDetailOpenPay
import com.caldatra.Network.CardInfoOpenPay
import com.caldatra.Network.CardOpenPayReques
import com.caldatra.Network.CardResponse
import com.caldatra.Network.CheckoutRequestCart
import com.caldatra.Network.DataCheckoutCart
import com.caldatra.Network.DataNewCard
import com.caldatra.Network.DataNewCardOpenPay
import com.caldatra.Network.DeleteCardParams
import com.caldatra.Network.NewCardRequest
import com.caldatra.Network.PaymentMethodsResponse
import com.caldatra.Network.RetrofitClient
import com.caldatra.Network.ValidateCredivale
import com.caldatra.Network.ValidateCredivaleRequest
import com.caldatra.R
import com.caldatra.Utils.Session
import com.caldatra.Utils.Utilities
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.activity_step_payment_method.*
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

/**
 * Implements OperationCallBack<Token> so that it can pass itself to openpay.createToken; the
 * outcome arrives in onSuccess, onError or onCommunicationError.
 */
class StepPaymentMethodActivity: AppCompatActivity(), OnPaymentMethodClick,
    OperationCallBack<Token> {
    /**
     * Assigned only in addToken, before createToken is called, and read again by getDeviceID, so a
     * token request must come first or the lateinit read throws.
     */
    lateinit var openpay: Openpay
    /**
     * Both are read from the launching intent in onCreate. While paymentMethodSelected is true,
     * each getCheckoutInfo run selects the adapter's method whose id is paymentMethodId.
     */
    private var paymentMethodSelected = false
    private var paymentMethodId = 0
    /**
     * Result of the last validateCredivale call, sent as crediVale.status by the next button; it
     * stays false if no validation has succeeded.
     */
    private var statusVale = false //vale descuento
    private var selectedPaymentMethod: PaymentMethod? = null
    /**
     * Card shown as chosen. It is set to the first card of the list that matches the method,
     * replaced by a card returned from CardsActivity, and serialized with Gson for
     * ConfirmShoppingActivity, where null becomes the JSON text null.
     */
    private var selectedCard: CardResponse? = null
    private var progressFragment: ProgressDialogFragment? = null
    /**
     * Request codes that onActivityResult uses to tell the child screens apart.
     */
    private val REQUEST_SHOPPING = 301
    private val EDIT_CARD = 302
    private val CHANGE_CARD = 303
    private val mAdapter = PaymentMethodsAdapter()
    private val session = Session()
    private var mFirebaseAnalytics = AppFirebaseAnalytics()
    /**
     * Filled from the intent at the end of onCreate and passed to ConfirmShoppingActivity
     * unchanged.
     */
    private var paramsAddress =  ""
    /**
     * Latest card form pushed by the adapter through onCardData. saveCard and addToken read the
     * keys number, month, year, cvv, titular and alias; getString throws on a missing key, and
     * both methods catch that.
     */
    var newCard = JSONObject()
    /**
     * Card lists from the last checkout response: cardsNetpay serves method id 5 and cardsOpenpay
     * serves method id 9.
     */
    var cardsNetpay = listOf<CardResponse>()
    var cardsOpenpay = listOf<CardResponse>()
    /**
     * The form values are kept as properties rather than locals because the OpenPay token callback
     * in onSuccess runs later and still needs the typed month, year, holder and alias.
     */
    var holderName = ""
    var cardNumber = ""
    var month = 0
    var year = 0
    var cvv = ""
    var alias = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_step_payment_method)
        session.init(this)
        mFirebaseAnalytics.init(this, session.getAnalyticsId(), "Checkout_selectPaymenthMethod")
        setToolbar()

        // Dispatchers.Main posts the coroutine, so it starts only after onCreate returns, by which
        // time the intent extras below have already been read.
        GlobalScope.launch(Dispatchers.Main){
            getCheckoutInfo()
        }
        // Created once and reused for every token request in addToken.
        progressFragment = ProgressDialogFragment.newInstance(R.string.progress_message)

        // The launching intent must carry extras, or the !! throws.
        paymentMethodSelected = intent.extras!!.getBoolean("paymentMethodSelected")
        paymentMethodId = intent.extras!!.getInt("paymentMethodId")

        // Each check below can only clear isValid, so later checks are skipped once one fails and
        // at most one message is shown.
        nextStep?.setOnClickListener {
            var isValid = true
            if(selectedPaymentMethod == null) {
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.paymentMethodEmpty), Snackbar.LENGTH_SHORT).show()
                isValid = false
            }

            // Method id 5 needs a chosen card; this case fails without any message.
            if(isValid && selectedPaymentMethod!!.id == 5 && selectedCard == null){
                isValid = false
            }

            // Method id 2 needs folioVale, ammountVale and INE all non-empty, and any empty one
            // shows valePaymentMethodEmpty. statusVale is not checked here, only sent on.
            if(isValid && selectedPaymentMethod!!.id == 2){
                isValid = false
                if (selectedPaymentMethod!!.folioVale.isNotEmpty()){
                    if (selectedPaymentMethod!!.ammountVale.isNotEmpty()){
                        if (selectedPaymentMethod!!.INE.isNotEmpty()){
                            isValid = true
                        } else {
                            Snackbar.make(findViewById(android.R.id.content), getString(R.string.valePaymentMethodEmpty), Snackbar.LENGTH_SHORT).show()
                        }
                    } else {
                        Snackbar.make(findViewById(android.R.id.content), getString(R.string.valePaymentMethodEmpty), Snackbar.LENGTH_SHORT).show()
                    }
                } else {
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.valePaymentMethodEmpty), Snackbar.LENGTH_SHORT).show()
                }
            }

            // checked is forced to true. The crediVale object is sent for every method and carries
            // empty vale fields when the method is not id 2.
            if(isValid) {
                val paymentMethod = selectedPaymentMethod!!
                val paramsPaymentMethod = JSONObject()
                paramsPaymentMethod.put("id", paymentMethod.id)
                paramsPaymentMethod.put("name", paymentMethod.name)
                paramsPaymentMethod.put("description", paymentMethod.description)
                paramsPaymentMethod.put("methodPictureUrl", paymentMethod.methodPictureUrl)
                paramsPaymentMethod.put("status", paymentMethod.status)
                paramsPaymentMethod.put("checked", true)
                val crediVale = JSONObject()
                crediVale.put("status", statusVale)
                crediVale.put("folio", paymentMethod.folioVale)
                crediVale.put("ammount", paymentMethod.ammountVale)
                crediVale.put("INE", paymentMethod.INE)
                mFirebaseAnalytics.eventCheckoutSelectPaymentMethod(this, session, paymentMethod, selectedCard)
                val intent = Intent(this, ConfirmShoppingActivity::class.java)
                intent.putExtra("paramsPaymentMethod", paramsPaymentMethod.toString())
                intent.putExtra("paramsAddress", paramsAddress)
                intent.putExtra("crediVale", crediVale.toString())
                intent.putExtra("selectedCard", Gson().toJson(selectedCard))
                // The RESULT_OK for a completed order comes back under REQUEST_SHOPPING in
                // onActivityResult.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, REQUEST_SHOPPING)
            }
        }
        // A missing extra becomes the text "null" through the string template, not a null value.
        paramsAddress =  "${intent.extras!!.getString("paramsAddress")}"
    }

    /**
     * Home-as-up presses are handled in onOptionsItemSelected, which cancels the flow.
     */
    private fun setToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.main_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        supportActionBar?.setTitle("Método de pago")
    }

    /**
     * Loads payment methods on their own, with a query filter of status 1 ordered by order
     * ascending, and wraps each one in a PaymentMethod with empty picture and vale fields. Unlike
     * getCheckoutInfo it loads no cards, and errors are only logged before the progress bar is
     * hidden.
     */
    private suspend fun getInfo() {
        try {
            progressBar?.visibility = View.VISIBLE
            progressBar?.bringToFront()
            val response = RetrofitClient.buildService(AdminServices::class.java, this).getPaymentMethods("{\"where\":{\"status\":1},\"order\":\"order ASC\"}").await()
            var items : MutableList<PaymentMethod> = mutableListOf()
            for (paymentMethod: PaymentMethodsResponse in response) {
                items.add(PaymentMethod(paymentMethod.id, paymentMethod.name, paymentMethod.description, "", paymentMethod.status, false, "", "", ""))
            }

            // The adapter is filled through its PaymentMethodsAdapter method before it is attached
            // to the RecyclerView.
            mAdapter.PaymentMethodsAdapter(items, this)
            rvPaymentMethods?.setHasFixedSize(true)
            rvPaymentMethods?.layoutManager = LinearLayoutManager(this)
            rvPaymentMethods?.adapter = mAdapter
            progressBar?.visibility = View.GONE

            if(paymentMethodSelected) {
                selectedPaymentMethod = mAdapter.getMethodSelected(paymentMethodId)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            progressBar?.visibility = View.GONE
        }
    }

    /**
     * Asks the backend whether the folio and amount form a valid vale; any exception shows
     * unexpected_error and leaves statusVale unchanged.
     */
    private suspend fun validateCredivale(folio: String, amount: String){
        try {
            var request = ValidateCredivale(folio, amount)
            val response = RetrofitClient.buildService(AdminServices::class.java).validateCredivale(ValidateCredivaleRequest(request)).await()
            if(response != null) {
                // Each validation overwrites statusVale. The server message is shown whether the
                // vale is valid or not.
                statusVale = response!!.validate
                Snackbar.make(findViewById(android.R.id.content), response!!.message, Snackbar.LENGTH_SHORT).show()
            } else {
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
            }
        } catch (e: Exception){
            e.printStackTrace()
            Snackbar.make(findViewById(android.R.id.content), resources.getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * Fetches the checkout cart and rebuilds the adapter, both card lists and the selection from
     * it. It runs again after a card is saved, edited or deleted, so the screen follows the
     * server's data.
     */
    private suspend fun getCheckoutInfo() {
        try {
            progressBar.visibility = View.VISIBLE
            progressBar.bringToFront()
            val params = DataCheckoutCart(CheckoutRequestCart(false, ""))
            val response = RetrofitClient.buildService(AdminServices::class.java, this).getCheckoutCart(params).await()

            var items : MutableList<PaymentMethod> = mutableListOf()
            // A null response keeps the previous list and cards and only hides the progress bar.
            if(response != null) {
                for (paymentMethod: PaymentMethodsResponse in response!!.paymentMethods) {
                    items.add(PaymentMethod(paymentMethod.id, paymentMethod.name, paymentMethod.description, "", paymentMethod.status, false, "", "", ""))
                }

                mAdapter.PaymentMethodsAdapter(items, this)
                rvPaymentMethods?.setHasFixedSize(true)
                rvPaymentMethods?.layoutManager = LinearLayoutManager(this)
                rvPaymentMethods?.adapter = mAdapter
                cardsNetpay = response.cards
                cardsOpenpay = response.cardsOpenpay

                // Runs on every reload, so while paymentMethodSelected is true the selection is
                // set back to paymentMethodId after each card change.
                if (paymentMethodSelected) {
                    selectedPaymentMethod = mAdapter.getMethodSelected(paymentMethodId)
                }

                // The first card of the matching list is chosen again. For example, after a delete
                // leaves cardsNetpay empty, selectedCard becomes null and the next button rejects
                // method id 5.
                if(selectedPaymentMethod?.id == 5 ) {
                    if (cardsNetpay.isNotEmpty()) {
                        selectedCard = cardsNetpay[0]
                        mAdapter.changeSelectedCard(cardsNetpay[0])
                    } else {
                        selectedCard = null
                        mAdapter.changeSelectedCard(null)
                    }
                }

                if(selectedPaymentMethod?.id == 9 ) {
                    if (cardsOpenpay.isNotEmpty()) {
                        selectedCard = cardsOpenpay[0]
                        mAdapter.changeSelectedCard(cardsOpenpay[0])
                    } else {
                        selectedCard = null
                        mAdapter.changeSelectedCard(null)
                    }
                }
            }
            progressBar.visibility = View.GONE
        } catch (e: Exception) {
            progressBar.visibility = View.GONE
            e.printStackTrace()
        }
    }

    /**
     * Sends DeleteCardParams(2) and counts only a response status equal to 2 as success; any other
     * status or exception shows unexpected_error.
     */
    private suspend fun deleteCard(cardId: Int) {
        try {
            val response = RetrofitClient.buildService(AdminServices::class.java, this).deleteCard(cardId, DeleteCardParams(2)).await()
            if (response.status != 2) {
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
            } else {
                getCheckoutInfo()
                // getCheckoutInfo is awaited in this same coroutine, so selectedCard here is
                // already the card chosen by the reload.
                mAdapter.changeSelectedCard(selectedCard)
            }
        } catch (e: Exception) {
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    /**
     * The adapter gets the new method together with the previous selectedCard, and
     * changeSelectedCard then updates the card for ids 5 and 9. Other ids keep whatever card was
     * chosen before.
     */
    override fun onPaymentMethodClick(paymentMethod: PaymentMethod) {
        mAdapter.selectMethod(paymentMethod, selectedCard)
        selectedPaymentMethod = paymentMethod

        if(paymentMethod.id == 5 ) {
            if (cardsNetpay.isNotEmpty()) {
                selectedCard = cardsNetpay[0]
                mAdapter.changeSelectedCard(cardsNetpay[0])
            } else {
                selectedCard = null
                mAdapter.changeSelectedCard(null)
            }
        }

        if(paymentMethod.id == 9 ) {
            if (cardsOpenpay.isNotEmpty()) {
                selectedCard = cardsOpenpay[0]
                mAdapter.changeSelectedCard(cardsOpenpay[0])
            } else {
                selectedCard = null
                mAdapter.changeSelectedCard(null)
            }
        }
    }

    /**
     * Only RESULT_OK is handled, so a cancelled child screen leaves this one unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode == Activity.RESULT_OK) {
            // A completed order is passed back to this screen's caller under responseOrder, and
            // this step closes.
            if (requestCode == REQUEST_SHOPPING) {
                val resultIntent = Intent()
                resultIntent.putExtra("responseOrder", data?.getStringExtra("responseOrder"))
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }
            else if (requestCode == EDIT_CARD) {
                // Reloads after an edit; the coroutine is needed because getCheckoutInfo suspends.
                GlobalScope.launch(Dispatchers.Main){
                    getCheckoutInfo()
                    mAdapter.changeSelectedCard(selectedCard)
                }
            }
            else if (requestCode == CHANGE_CARD) {
                // The picked card comes back as Gson JSON under selectedCard; a missing extra
                // makes fromJson return null, which clears the selection.
                GlobalScope.launch(Dispatchers.Main){
                    val gson = Gson()
                    val cardJson = data?.extras?.getString("selectedCard")
                    selectedCard = gson.fromJson(cardJson, object : TypeToken<CardResponse>() {}.type)
                    mAdapter.changeSelectedCard(selectedCard)
                }
            }
        }
    }

    /**
     * The caller receives RESULT_CANCELED with an empty intent.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
    }

    /**
     * Re-enables the next button each time the screen comes back to the foreground.
     */
    override fun onResume() {
        super.onResume()
        nextStep?.isEnabled = true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED, Intent())
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Validation is requested only when both fields are non-empty; otherwise nothing happens and
     * statusVale keeps its value.
     */
    override fun onValidateValeClick(folio: String, amount: String) {
        if(folio.isNotEmpty() && amount.isNotEmpty()) {
            GlobalScope.launch(Dispatchers.Main) {
                validateCredivale(folio, amount)
            }
        }
    }

    /**
     * Replaces newCard with the latest form values; nothing is validated until onSaveCard.
     */
    override fun onCardData(params: JSONObject) {
        newCard = params
    }

    /**
     * Option 1 opens CardsActivity to pick another card (CHANGE_CARD), option 2 opens
     * AddCardActivity with the card as JSON to edit it (EDIT_CARD), and option 3 deletes it. Any
     * other value does nothing.
     */
    override fun onCardOptions(card: CardResponse?, option: Int) {
        if (option == 1) {
            val intent = Intent(this, CardsActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("checkout", true)
            // The platform extra is set only for method ids 5 and 9, and selectedPaymentMethod
            // must be set or the !! throws.
            if (selectedPaymentMethod!!.id == 5 ) {
                intent.putExtra("platform", "netpay")
            }
            if (selectedPaymentMethod!!.id == 9 ) {
                intent.putExtra("platform", "openPay")
            }
            startActivityForResult(intent, CHANGE_CARD)
        }
        else if (option == 2) {
            val intent =  Intent(this, AddCardActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("card", Gson().toJson(card))
            startActivityForResult(intent, EDIT_CARD)
        }
        else if (option == 3){
            GlobalScope.launch(Dispatchers.Main) {
                // Deleting needs a non-null card, or the !! throws inside the coroutine.
                deleteCard(card!!.id)
            }
        }
    }

    /**
     * Method id 5 posts the raw card data through the backend, and every other method goes through
     * OpenPay tokenization; selectedPaymentMethod must be set.
     */
    override fun onSaveCard() {
        if(selectedPaymentMethod!!.id == 5 ){
            GlobalScope.launch(Dispatchers.Main) {
                saveCard()
            }
        } else {
            addToken()
        }

    }

    /**
     * Checks newCard locally, then posts it with createCardUser. When the backend reports the card
     * as added, it reloads the checkout so the first matching card is chosen.
     */
    private suspend fun saveCard(){
        try {
            val cardNumber = newCard.getString("number").trim()
            val month = newCard.getString("month").trim()
            val year = newCard.getString("year").trim()
            val cvv = newCard.getString("cvv").trim()
            val holderName = newCard.getString("titular").trim()
            val alias = newCard.getString("alias").trim()
            // The type string from Utilities().getCreditCard drives the CVV rule below and is also
            // sent in the request.
            val cardType = Utilities().getCreditCard(cardNumber)
            var isValid = (cardNumber.isNotEmpty())
            // American Express needs a CVV of at least 4 characters, and other types need at least
            // 3 with the type not "invalid". For example, a non-amex number with cvv "12" fails
            // and "123" passes, while amex with "123" fails.
            if (isValid) {
                isValid = (if (cardType == "american-express") {
                    !(cvv.isEmpty() || cvv.length < 4)
                } else (cardType != "invalid") && !(cvv.isEmpty() || cvv.length < 3))
            }
            // Month, year, holder and alias only need to be non-empty here; no format check is
            // made on them.
            isValid = ((month.isNotEmpty()) && isValid)
            isValid = ((year.isNotEmpty()) && isValid)
            isValid = ((holderName.isNotEmpty()) && isValid)
            isValid = ((alias.isNotEmpty()) && isValid)

            if (!isValid){
                Snackbar.make(findViewById(android.R.id.content), "Ingresa los datos de la tarjeta.", Snackbar.LENGTH_SHORT).show()
            } else {
                val card = NewCardRequest(cardType, cardNumber, month, year, cvv, holderName, alias)
                val data = DataNewCard(card)
                val response = RetrofitClient.buildService(AdminServices::class.java, this).createCardUser(data).await()
                // When added is false, nothing is shown to the user.
                if(response.added) {
                    getCheckoutInfo()
                    mAdapter.changeSelectedCard(selectedCard)
                }
            }
        } catch(e: HttpException) {
            // Error bodies are read as {"error":{"message":...}}. A missing body or any other
            // shape throws inside this block and falls back to transactionError.
            try {
                val errorResponse = e.response()?.errorBody()!!
                val rawResponse = errorResponse.string()
                val response = JSONObject(rawResponse)
                val errorMessage = JSONObject(response.get("error").toString())
                Snackbar.make(findViewById(android.R.id.content), errorMessage.getString("message"), Snackbar.LENGTH_SHORT).show()
            } catch (ex: Exception) {
                ex.printStackTrace()
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.transactionError), Snackbar.LENGTH_SHORT).show()
            }
        }
        catch (e:Exception) {
            e.printStackTrace()
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.transactionError), Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * Checks the form with the SDK's CardValidator and only then calls createToken with this
     * activity as the callback. The month, year, holder and alias stored in properties here are
     * what onSuccess later sends.
     */
    private fun addToken() {
        try {
            cardNumber = newCard.getString("number").trim()
            cvv = newCard.getString("cvv").trim()
            holderName = newCard.getString("titular").trim()
            alias = newCard.getString("alias").trim()
            // A new OpenPayApp is built and set up on each call; a null from getOpenPay makes the
            // !! throw into the catch below.
            val openPayApp = OpenPayApp()
            openPayApp.OpenPayApp()
            openpay = openPayApp.getOpenPay()!!

            val card = Card()
            card.holderName(holderName)
            // Every later check runs only while valid is still true, so only the first failing
            // field gets a message.
            var valid = CardValidator.validateHolderName(holderName)
            if(!valid)
                Snackbar.make(
                    findViewById(android.R.id.content),
                    getString(R.string.invalid_holder_name),
                    Snackbar.LENGTH_LONG
                ).show()

            card.cardNumber(cardNumber)
            if(valid && !CardValidator.validateNumber(cardNumber)) {
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.invalid_card_number), Snackbar.LENGTH_LONG).show()
                valid = false
            }

            // Year and month are reset to 0 and stay 0 when blank, so the expiry check rejects
            // them. Non-numeric text makes toInt throw into the generic catch message.
            year = 0
            val yearString = newCard.getString("year").trim()
            if(yearString.isNotEmpty()) {
                year = yearString.toInt()
            }

            month = 0
            val monthString = newCard.getString("month").trim()
            if(monthString.isNotEmpty()) {
                month = monthString.toInt()
            }

            if(valid && !CardValidator.validateExpiryDate(month, year)) {
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.invalid_expire_date), Snackbar.LENGTH_LONG).show()
                valid = false
            }
            card.expirationMonth(month)
            card.expirationYear(year)

            card.cvv2(cvv)
            if(valid && !CardValidator.validateCVV(cvv, cardNumber)) {
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.invalid_cvv), Snackbar.LENGTH_LONG).show()
                valid = false
            }

            if(valid) {
                if(alias.isEmpty()) {
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.invalid_alias), Snackbar.LENGTH_LONG).show()
                    valid = false
                }
            }
            // The progress dialog is dismissed by whichever of onSuccess, onError or
            // onCommunicationError the SDK calls.
            if(valid) {
                progressFragment?.show(supportFragmentManager, "progress")
                openpay.createToken(card, this)
            }
        } catch (e: Exception) {
            Snackbar.make(findViewById(android.R.id.content), "Favor de verficar la información de la tarjeta", Snackbar.LENGTH_LONG).show()
            e.printStackTrace()
        }
    }
    /**
     * Known OpenPay error codes map to local strings; for example, 3003 shows insufficient_funds.
     * Any other code, or a null error, falls back to the exception's description, which can be
     * null.
     */
    override fun onError(error: OpenpayServiceException?) {
        error?.printStackTrace()
        progressFragment?.dismiss()
        val description: String?
        when(error?.errorCode) {
            3001-> description = getString(R.string.declined)
            3002-> description = getString(R.string.expired)
            3003-> description = getString(R.string.insufficient_funds)
            3004-> description = getString(R.string.stolen_card)
            3005-> description = getString(R.string.suspected_fraud)
            2002-> description = getString(R.string.already_exists)
            else -> description = error?.description
        }
        val newFragment = MessageDialogFragment.newInstance(R.string.error, description)
        newFragment.show(fragmentManager, "Error")
    }

    /**
     * Any network-level failure gets the same communication_error message.
     */
    override fun onCommunicationError(error: ServiceUnavailableException?) {
        error?.printStackTrace()
        progressFragment?.dismiss()
        val newFragment = MessageDialogFragment.newInstance(R.string.error, getString(R.string.communication_error))
        newFragment.show(fragmentManager, "Error")
    }

    /**
     * A null result only dismisses the dialog. Otherwise the save request is built from the
     * token's card data plus the stored form fields.
     */
    override fun onSuccess(result: OperationResult<Token>?) {
        progressFragment?.dismiss()
        if (result != null) {
            val cardModel : String = result.result.card.brand
            // The *Model values are read from the activity properties filled in by addToken, except
            // the number, which is the token's masked one, and the CVV, which is not sent: the
            // token stands for the card. The local vals declared below shadow cardNumber and
            // holderName, so these reads must stay above those declarations.
            val cardNumberModel : String = result.result.card.cardNumber
            val monthModel : Int = month
            val yearModel : Int = year
            val cvvModel : String = ""
            val holderNameModel : String = holderName
            val aliasModel : String = alias
            // status and id both take the token id.
            val status = result.result.id
            val id = result.result.id
            val cardNumber = result.result.card.cardNumber
            val holderName = result.result.card.holderName
            val expirationYear = result.result.card.expirationYear
            val expirationMonth = result.result.card.expirationMonth
            val brand = result.result.card.brand
            var cardDetail = CardDetailOpenPay(cardNumber, holderName, expirationYear, expirationMonth, null, null, brand)
            var cardInfo = CardInfoOpenPay(id, cardDetail)
            // Month and year are sent as plain numbers in text; for example, month 7 becomes "7"
            // with no leading zero.
            val completeCard = CardOpenPayReques(cardModel, cardNumberModel, monthModel.toString(), yearModel.toString(), cvvModel, holderNameModel, aliasModel, status, "", cardInfo)
            getDeviceID(completeCard)
        }
    }

    /**
     * Gets a device id from the SDK collector and stores it on the request before saving. Any
     * exception here is swallowed, so no save is tried and no message is shown.
     */
    private fun getDeviceID(completeCard: CardOpenPayReques) {
        try{
            val deviceCollectorDefaultImpl = openpay.getDeviceCollectorDefaultImpl()
            val deviceId = deviceCollectorDefaultImpl.setup(this)
            var data = DataNewCardOpenPay(completeCard, "")
            // The outer deviceId is set only when it is non-empty, while the inner card gets the
            // value as returned, null included.
            if(!deviceId.isNullOrEmpty()) {
                data.deviceId = deviceId
            }
            data.data!!.deviceId = deviceId

            GlobalScope.launch(Dispatchers.Main){
                saveCardOpenPay(data)
            }
        } catch (e: Exception){}
    }

    /**
     * Posts the tokenized card and reloads the checkout when it is added, which chooses the first
     * card of cardsOpenpay if method id 9 is selected. Error bodies are parsed as in saveCard,
     * with transactionError as the fallback; each path hides the progress bar.
     */
    suspend fun saveCardOpenPay(data: DataNewCardOpenPay) {
        try {
            progressBar.visibility = View.VISIBLE
            progressBar.bringToFront()
            val response = RetrofitClient.buildService(AdminServices::class.java, this).createCardOpenPay(data).await()
            if(response.added) {
                getCheckoutInfo()
            } else {
                Snackbar.make(findViewById(android.R.id.content), "No se ha podido guardar la tarjeta", Snackbar.LENGTH_SHORT).show()
            }
            progressBar.visibility = View.GONE
        } catch (e: HttpException) {
            val message = getString(R.string.transactionError)
            try {
                val errorResponse = e.response()?.errorBody()!!
                val rawResponse = errorResponse.string()
                val response = JSONObject(rawResponse)
                val errorMessage = JSONObject(response.get("error").toString())
                Snackbar.make(findViewById(android.R.id.content), errorMessage.getString("message"), Snackbar.LENGTH_LONG).show()
                progressBar.visibility = View.GONE
            }catch (e:java.lang.Exception) {
                progressBar.visibility = View.GONE
                Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show()
            }
        }
        catch (e:Exception) {
            progressBar.visibility = View.GONE
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }
}
