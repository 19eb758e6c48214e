/*
 * Shows the user's saved payment cards in a list and, when opened for checkout, lets the user pick
 * one and return it to the caller as JSON. onCreate reads the "checkout" and "platform" extras and
 * wires the buttons, then adminCallback starts a load on uiScope that runs getInfoAll,
 * getInfoNetPay or getInfoOpenPay depending on platform. Every loader appends to the shared
 * cardUser list, which adminCallback empties first, and then switches between the list view and
 * the empty state. getInfoAll fetches the general cards and then hands off to getInfoOpenPay,
 * which appends its cards and renders the combined list. Adding and editing go through
 * AddCardActivity results, deleting goes through a confirmation dialog, and each success reloads
 * through adminCallback.
 */
package com.caldatra.Activities.AccountOptions.Cards

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.caldatra.R
import com.caldatra.Adapters.CardsAdapter
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Interfaces.OnCardsClick
import com.caldatra.Network.AdminServices
import com.caldatra.Network.CardResponse
import com.caldatra.Network.DeleteCardParams
import com.caldatra.Network.RetrofitClient
import com.caldatra.Utils.Session
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Implements OnCardsClick so the adapter can report row actions back through onCardsClick, with
 * this activity passed as the listener.
 */
class CardsActivity : AppCompatActivity(),OnCardsClick {
    private lateinit var retrofitClient: AdminServices
    private val session = Session()
    private val mAdapter = CardsAdapter()
    private var mFirebaseAnalytics: AppFirebaseAnalytics = AppFirebaseAnalytics()

    /**
     * When true, the title and accept button are shown, the flag is passed to the adapter, and
     * option 1 clicks record a selection for the result.
     */
    private var checkout = false
    /**
     * Matched exactly in adminCallback against "all", "netpay" and "openPay", so any other value
     * starts a job that loads nothing. It is also forwarded to AddCardActivity when a card is
     * edited.
     */
    private var platform:String = "all"
    /**
     * Stays null until an option 1 click arrives, so accepting without a selection serializes
     * null.
     */
    private var selectedCard : CardResponse? = null
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Dispatchers.Main lets
     * the loaders touch views directly. The scope is cancelled in onDestroy.
     */
    private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Holds the running load so the next adminCallback can cancel it before starting another one
     * on the same cardUser list.
     */
    private var loadJob: Job? = null

    /**
     * Request codes for onActivityResult; both codes lead to the same confirmation and reload.
     */
    private val NEW_CARD = 101
    private val EDIT_CARD = 102

    /**
     * Cards gathered by one load. The adapter receives this same list instance, so clearing it
     * also empties what the adapter was given.
     */
    var cardUser: MutableList<CardResponse> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_cards)

        setToolbar()

        // Must be assigned before adminCallback runs below, because every loader uses this
        // lateinit field.
        retrofitClient =  RetrofitClient.buildService(AdminServices::class.java, this)

        // init runs before getAnalyticsId is read on the next line.
        session.init(this)
        mFirebaseAnalytics.init(this, session.getAnalyticsId(),"Account_MyCards")

        //Indicates if it is an option to confirm or to see the saved cards.
        checkout = this.intent?.extras?.getBoolean("checkout") ?: false

        platform = this.intent?.extras?.getString("platform") ?: "all"

        if (checkout) {
            findViewById<TextView>(R.id.tvTitle)?.visibility = View.VISIBLE
            findViewById<Button>(R.id.btnAccept)?.visibility = View.VISIBLE

            //When confirming a card, a new intent with information of the selected card is sent
            findViewById<Button>(R.id.btnAccept)?.setOnClickListener {
                val resultIntent = Intent()
                // Gson turns a null selectedCard into the JSON text null, so the caller must
                // handle that case.
                resultIntent.putExtra("selectedCard", Gson().toJson(selectedCard))
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }
        }

        findViewById<Button>(R.id.btnAddCard)?.setOnClickListener {
            // Both add buttons are disabled so a double tap cannot open AddCardActivity twice;
            // onResume enables them again.
            findViewById<Button>(R.id.btnAddCard)?.isEnabled = false
            findViewById<Button>(R.id.btnAddCardSecondary)?.isEnabled = false
            val addIntent = Intent(this, AddCardActivity::class.java)
            addIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivityForResult(addIntent, NEW_CARD)
        }

        findViewById<Button>(R.id.btnAddCardSecondary)?.setOnClickListener {
            findViewById<Button>(R.id.btnAddCard)?.isEnabled = false
            findViewById<Button>(R.id.btnAddCardSecondary)?.isEnabled = false
            val addIntent = Intent(this, AddCardActivity::class.java)
            addIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivityForResult(addIntent, NEW_CARD)
        }

        adminCallback()
    }

    /**
     * Call the function that makes the request to the server according to the selected platform
     */
    private fun adminCallback(){
        // Cancelling here makes the old job's await throw CancellationException, which each loader
        // rethrows so a superseded load ends without showing an error.
        loadJob?.cancel()
        // The list is emptied before the new job starts. For example, 3 general cards plus 2
        // openPay cards leave 5 items, not 10, after a reload.
        cardUser.clear()
        loadJob = uiScope.launch(Dispatchers.Main) {
            // These are separate exact, case-sensitive checks, so "netPay" would match none of
            // them.
            if (platform == "all"){
                getInfoAll()
            }
            if (platform == "netpay"){
                getInfoNetPay()
            }
            if (platform == "openPay"){
                getInfoOpenPay()
            }
        }
    }

    private fun setToolbar() {
        setSupportActionBar(findViewById<View>(R.id.main_toolbar) as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        supportActionBar?.title = "Mis tarjetas"
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if(resultCode == Activity.RESULT_OK) {
            if (requestCode == NEW_CARD || requestCode == EDIT_CARD) {
                Snackbar.make(findViewById(android.R.id.content), "La tarjeta se ha guardado correctamente.", Snackbar.LENGTH_SHORT).show()

                // adminCallback is not a suspend function and launches its own job on uiScope, so
                // this outer coroutine only triggers that launch.
                GlobalScope.launch(Dispatchers.Main) {
                    adminCallback()
                }
            }
        }
    }

    /**
     * Get the user's cards and then the openPay cards, in the case of all platforms
     */
    private suspend fun getInfoAll() {
        try {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.rvCards)?.visibility = View.GONE

            val call =  retrofitClient.getCardsUser()
            // await suspends until the request finishes, and any failure lands in the catch block.
            val response = call.await()

            cardUser.addAll(response)
            // Rendering, the empty state and hiding the progress bar are left to getInfoOpenPay,
            // which sees the general cards already in cardUser.
            getInfoOpenPay()
        }catch (e: Exception) {
        if (e is CancellationException) throw e
        e.printStackTrace()
        // Reaching this point means the first request failed, so nothing has been added since the
        // clear, and the empty state and error message are shown.
        findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        findViewById<LinearLayout>(R.id.llEmptyState)?.visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.rvCards)?.visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rlAddCardContainer)?.visibility = View.GONE
        Snackbar.make(findViewById(android.R.id.content), getString(R.string.transactionError), Snackbar.LENGTH_SHORT).show()
    }
    }

    /**
     * Load the user's cards and show them, in the case of netPay
     */
    private suspend fun getInfoNetPay() {
        try {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.rvCards)?.visibility = View.GONE

            val call =  retrofitClient.getCardsUser()
            val response = call.await()

            //add results to show in the recyclerView
            cardUser.addAll(response)

            // Checking response here gives the same answer as checking cardUser, because cardUser
            // was emptied just before this load.
            if (response.isEmpty()){
                findViewById<LinearLayout>(R.id.llEmptyState)?.visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.rvCards)?.visibility = View.GONE
                findViewById<RelativeLayout>(R.id.rlAddCardContainer)?.visibility = View.GONE
            }else{
                // The adapter gets the shared list, the checkout flag and this activity as its
                // click listener.
                mAdapter.CardResponsesAdapter(cardUser, checkout, this)
                findViewById<RecyclerView>(R.id.rvCards)?.setHasFixedSize(true)
                findViewById<RecyclerView>(R.id.rvCards)?.layoutManager = LinearLayoutManager(this)
                findViewById<RecyclerView>(R.id.rvCards)?.adapter = mAdapter
                findViewById<RecyclerView>(R.id.rvCards)?.visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.rlAddCardContainer)?.visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llEmptyState)?.visibility = View.GONE
            }
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        }catch (e: Exception) {
        if (e is CancellationException) throw e
        e.printStackTrace()
        findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        findViewById<LinearLayout>(R.id.llEmptyState)?.visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.rvCards)?.visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rlAddCardContainer)?.visibility = View.GONE
        Snackbar.make(findViewById(android.R.id.content), getString(R.string.transactionError), Snackbar.LENGTH_SHORT).show()
    }
    }

    /**
     * Load the user's openPay cards and show all loaded cards
     */
    private suspend fun getInfoOpenPay() {
        try {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.rvCards)?.visibility = View.GONE

            val call =  retrofitClient.getCardsUserOpenPay()
            val response = call.await()

            //add results to show in the recyclerView
            cardUser.addAll(response)

            // The whole list is checked, not just this response. For example, 3 general cards plus
            // 0 openPay cards still show the list.
            if (cardUser.isEmpty()){
                findViewById<LinearLayout>(R.id.llEmptyState)?.visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.rvCards)?.visibility = View.GONE
                findViewById<RelativeLayout>(R.id.rlAddCardContainer)?.visibility = View.GONE
            }else{
                mAdapter.CardResponsesAdapter(cardUser, checkout, this)
                findViewById<RecyclerView>(R.id.rvCards)?.setHasFixedSize(true)
                findViewById<RecyclerView>(R.id.rvCards)?.layoutManager = LinearLayoutManager(this)
                findViewById<RecyclerView>(R.id.rvCards)?.adapter = mAdapter
                findViewById<RecyclerView>(R.id.rvCards)?.visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.rlAddCardContainer)?.visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llEmptyState)?.visibility = View.GONE
            }
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        }catch (e: Exception) {
        if (e is CancellationException) throw e
        e.printStackTrace()
        findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        // Cards already loaded by getInfoAll stay visible when only the openPay request fails. On
        // the openPay platform the list is empty here, so the empty state is shown.
        if (cardUser.isNotEmpty()) {
            mAdapter.CardResponsesAdapter(cardUser, checkout, this)
            findViewById<RecyclerView>(R.id.rvCards)?.setHasFixedSize(true)
            findViewById<RecyclerView>(R.id.rvCards)?.layoutManager = LinearLayoutManager(this)
            findViewById<RecyclerView>(R.id.rvCards)?.adapter = mAdapter
        }
        // Visibility follows the list size, so the error message appears over whichever state was
        // reached.
        findViewById<LinearLayout>(R.id.llEmptyState)?.visibility = if (cardUser.isEmpty()) View.VISIBLE else View.GONE
        findViewById<RecyclerView>(R.id.rvCards)?.visibility = if (cardUser.isEmpty()) View.GONE else View.VISIBLE
        findViewById<RelativeLayout>(R.id.rlAddCardContainer)?.visibility = if (cardUser.isEmpty()) View.GONE else View.VISIBLE
        Snackbar.make(findViewById(android.R.id.content), getString(R.string.transactionError), Snackbar.LENGTH_SHORT).show()
    }
    }

    /**
     * Delete credit card stored
     * @param idCard - Indicates the ID of the card to be deleted
     */
    internal suspend fun deleteCard(idCard: Int){
        try {
            // DeleteCardParams takes 2 as its argument, and a response status of 2 is treated as
            // success below.
            val call =  retrofitClient.deleteCard(idCard,DeleteCardParams(2))
            val response = call.await()

            if (response.status==2){
                Snackbar.make(findViewById(android.R.id.content), "La tarjeta ha sido eliminada correctamente.", Snackbar.LENGTH_SHORT).show()
                // A successful delete reloads the whole list from the server instead of removing
                // the row locally.
                adminCallback()
            }else{
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            // Any failure, including a cancellation, shows the generic error message.
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        // Brings the add buttons back after returning from AddCardActivity, since every launch
        // path disables them.
        findViewById<Button>(R.id.btnAddCard)?.isEnabled = true
        findViewById<Button>(R.id.btnAddCardSecondary)?.isEnabled = true
    }

    override fun onDestroy() {
        // Stops any load still in flight so it cannot update views after the activity is
        // destroyed. Deletes launched in GlobalScope are not part of this scope.
        uiScope.cancel()
        super.onDestroy()
    }

    /**
     * Option codes come from the adapter: 1 selects, 2 edits and 3 asks to delete. Any other value
     * is ignored.
     */
    override fun onCardsClick(item: CardResponse, option: Int) {
        if (option==1){
            // Stores whatever the adapter returns for this id, and that value becomes the result
            // on accept.
            selectedCard = mAdapter.selectedCard(item.id)
        }else if (option==2){
            findViewById<Button>(R.id.btnAddCard)?.isEnabled = false
            val addEditIntent = Intent(this, AddCardActivity::class.java)
            addEditIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // The edited card travels to AddCardActivity as JSON together with the current
            // platform, and the EDIT_CARD result triggers a reload.
            addEditIntent.putExtra("card", Gson().toJson(item))
            addEditIntent.putExtra("platform", platform)
            startActivityForResult(addEditIntent, EDIT_CARD)
        }else if (option==3){
            confirmDelete(item.id,item.number)
        }
    }

    //This is dialog is used to confirm the elimination of a card.
    private fun confirmDelete(cardId:Int,cardNumber:String){
        val builder = AlertDialog.Builder(this)
        // Inflated with a null parent because AlertDialog takes the view through setView.
        val view = layoutInflater.inflate(R.layout.dialog_confirm_basic, null)
        builder.setView(view)

        val tvTitle = view.findViewById<View>(R.id.tvAction) as TextView
        val tvQuestion = view.findViewById<View>(R.id.tvQuestion) as TextView
        val btnDelete = view.findViewById<View>(R.id.btnAccept) as Button
        val btnCancel = view.findViewById<View>(R.id.btnCancel) as Button

        val dialog = builder.create()
        btnDelete.setOnClickListener{
            dialog.dismiss()
            //delete credit card selected
            GlobalScope.launch(Dispatchers.Main) {
                deleteCard(cardId)
            }
        }
        btnCancel.setOnClickListener { dialog.dismiss() }

        tvTitle.text= "Eliminar tarjeta"
        // The card number is inserted as received from the server.
        tvQuestion.text= "¿Desea eliminar la tarjeta con terminación "+cardNumber+" ?"
        dialog.show()
    }
}
