/*
 * Renders a RecyclerView list of payment methods, one row per PaymentMethod, where the checked row
 * can expand into a card form, a saved-card summary, a Credivale voucher form or a Paynet section,
 * depending on its id. Data flows from methodList and the shared selectedCard into
 * onBindViewHolder, which calls ViewHolder.bind to draw the row and then setListener to wire its
 * clicks and text fields to the OnPaymentMethodClick listener. Selection lives in each item's
 * checked flag, which selectMethod and getMethodSelected rewrite across the whole list. Voucher
 * fields are written back into the item as the user types, while card fields reach the listener as
 * a JSON snapshot on each keystroke. The PaymentMethodsAdapter method must run before the first
 * bind, because it is the only place the listener is set.
 */
package com.caldatra.Adapters

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.caldatra.Clases.PaymentMethod
import com.caldatra.Interfaces.OnPaymentMethodClick
import com.caldatra.Network.CardResponse
import com.caldatra.R
import com.google.android.material.textfield.TextInputEditText

import java.util.Calendar

import org.json.JSONObject

/**
 * Holds no row state of its own beyond the list, the listener and the shared selected card;
 * everything a row shows is recomputed from its item on each bind.
 */
class PaymentMethodsAdapter : RecyclerView.Adapter<PaymentMethodsAdapter.ViewHolder>() {

    /**
     * The items themselves are mutated in place (checked, folioVale, ammountVale, INE), so whoever
     * else holds these PaymentMethod objects sees the selection and the typed voucher values.
     */
    var methodList: List<PaymentMethod> = ArrayList()

    /**
     * An ordinary method, not a constructor, so it must be called explicitly before the
     * RecyclerView binds any row; otherwise onBindViewHolder reads the uninitialized lateinit
     * listener and throws. It issues no notify call, so a new list shows only once the rows are
     * next bound.
     */
    fun PaymentMethodsAdapter(methodList: List<PaymentMethod>, listener: OnPaymentMethodClick) {
        this.methodList = methodList
        this.listener = listener
    }

    /**
     * Assigned only by the PaymentMethodsAdapter method.
     */
    private lateinit var listener: OnPaymentMethodClick
    /**
     * Captured in onCreateViewHolder, which RecyclerView always calls for a holder before binding
     * it, so it is set by the time onBindViewHolder passes it on.
     */
    private lateinit var context: Context

    /**
     * One card shared by every row; only a checked row with id 5 or 9 displays it, but every row's
     * change, edit and delete callbacks report it.
     */
    var selectedCard : CardResponse? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        context = parent.context

        // attachToRoot is false because RecyclerView attaches the row view itself.
        return ViewHolder(layoutInflater.inflate(R.layout.item_payment_method, parent, false))
    }

    override fun getItemCount(): Int {
        return methodList.size
    }

    /**
     * bind draws first, then setListener wires callbacks. The click closures capture this item and
     * the selectedCard value at bind time, so a new card reaches the callbacks only after a
     * rebind, which selectMethod and changeSelectedCard trigger through notifyDataSetChanged.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = methodList[position]

        holder.bind(item, context, selectedCard)
        holder.setListener(item, selectedCard, listener)
    }

    /**
     * Marks every item whose id equals the given method's id and clears all others, then redraws
     * all rows. Example: ids [1, 5, 10], selecting 5 leaves only 5 checked, so that row expands to
     * the saved card or, when the card is null, to the new-card form.
     */
    fun selectMethod(paymentMethod : PaymentMethod, selectedCard: CardResponse?) {
        methodList.forEach { item ->
            item.checked = item.id == paymentMethod.id
        }
        this.selectedCard = selectedCard
        notifyDataSetChanged()
    }

    /**
     * Leaves the checked flags as they are and only swaps the card before redrawing; passing null
     * makes a checked id 5 or 9 row fall back to the new-card form.
     */
    fun changeSelectedCard(selectedCard: CardResponse?) {
        this.selectedCard = selectedCard
        notifyDataSetChanged()
    }

    /**
     * Besides looking the method up, this rewrites the checked flags exactly as selectMethod does,
     * but does not notify, so the screen changes only after the next rebind. An unknown id, say 7
     * in a list of [1, 5], unchecks every item and returns null; with duplicate ids the last match
     * is returned.
     */
    fun getMethodSelected(paymentMethodId: Int): PaymentMethod? {
        var selectedMethod: PaymentMethod? = null
        methodList.forEach { item ->
            if (item.id == paymentMethodId) {
                item.checked = true
                selectedMethod = item
            }
            else {
                item.checked = false
            }
        }
        return selectedMethod
    }

    /**
     * Every view is looked up once per holder. Each cast throws if the layout lacks the id or
     * holds a different view type at it.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val imgPaymentMethod = view.findViewById<View>(R.id.imgPaymentMethod) as ImageView
        private val imgPaymentMethodAux = view.findViewById<View>(R.id.imgPaymentMethodAux) as ImageView
        private val imgPaymentMethodAux2 = view.findViewById<View>(R.id.imgPaymentMethodAux2) as ImageView
        private val tvPaymentMethodTitle = view.findViewById<View>(R.id.tvPaymentMethodTitle) as TextView
        private val tvPaymentMethodDescription = view.findViewById<View>(R.id.tvPaymentMethodDescription) as TextView
        private val llSelectedCardContainer = view.findViewById<View>(R.id.llSelectedCardContainer) as LinearLayout
        private val llPaymentCardContainer = view.findViewById<View>(R.id.llPaymentCardContainer) as LinearLayout
        private val llPaymentCredivaleContainer = view.findViewById<View>(R.id.llPaymentCredivaleContainer) as LinearLayout
        private val rlPaymentMethodContainer = view.findViewById<View>(R.id.rlPaymentMethodContainer) as RelativeLayout
        private val tvSelectedCardNumber = view.findViewById<View>(R.id.tvSelectedCardNumber) as TextView
        private val tvSelectedCardAlias = view.findViewById<View>(R.id.tvSelectedCardAlias) as TextView
        private val tvChangeSelectedCard = view.findViewById<View>(R.id.tvChangeSelectedCard) as TextView
        private val tvEditSelectedCard = view.findViewById<View>(R.id.tvEditSelectedCard) as TextView
        private val tvDeleteSelectedCard = view.findViewById<View>(R.id.tvDeleteSelectedCard) as TextView
        private val cbPaymentMethod = view.findViewById<View>(R.id.cbPaymentMethod) as CheckBox
        private val btnValidateVale = view.findViewById<View>(R.id.btnValidateVale) as Button
        private val etFolioVale = view.findViewById<View>(R.id.etFolioVale) as TextInputEditText
        private val etAmountVale = view.findViewById<View>(R.id.etAmountVale) as TextInputEditText
        private val etFolioINE = view.findViewById<View>(R.id.etFolioINE) as TextInputEditText

        private val tiCardName = view.findViewById<View>(R.id.tiCardName) as TextInputEditText
        private val tiCardNumber = view.findViewById<View>(R.id.tiCardNumber) as TextInputEditText
        internal val tiCardMonthExpiration = view.findViewById<View>(R.id.tiCardMonthExpiration) as TextInputEditText
        private val tiCardYearExpiration = view.findViewById<View>(R.id.tiCardYearExpiration) as TextInputEditText
        private val tiCardAlias = view.findViewById<View>(R.id.tiCardAlias) as TextInputEditText
        private val tiCardCVV = view.findViewById<View>(R.id.tiCardCVV) as TextInputEditText
        private val btnCardAction = view.findViewById<View>(R.id.btnCardAction) as Button
        private val llPaynetContainer = view.findViewById<View>(R.id.llPaynetContainer) as LinearLayout

        /**
         * Remember the voucher watchers added by the last bind so the next bind can detach them
         * before loading another item's values.
         */
        private var folioWatcher: TextWatcher? = null
        private var amountWatcher: TextWatcher? = null
        private var ineWatcher: TextWatcher? = null

        /**
         * Runs for every (re)bind, including recycled holders that showed a different item, so
         * each visible property that depends on the item has to be set here explicitly.
         */
        fun bind(item: PaymentMethod, context: Context, selectedCard: CardResponse?) {

            tvPaymentMethodTitle.setText(item.name)
            tvPaymentMethodDescription.setText(item.description)

            // Shows the item's stored values in the fields before any typing. Watchers from the
            // previous bind are removed first so they do not write into that row's item.
            folioWatcher?.let { etFolioVale.removeTextChangedListener(it) }
            amountWatcher?.let { etAmountVale.removeTextChangedListener(it) }
            ineWatcher?.let { etFolioINE.removeTextChangedListener(it) }
            etFolioVale.setText(item.folioVale)
            etAmountVale.setText(item.ammountVale)
            etFolioINE.setText(item.INE)
            // The checkbox is driven only by item.checked; a tap that toggles the box on screen is
            // reset to the item's flag on the next bind.
            if (item.checked) {
                rlPaymentMethodContainer.setBackgroundResource(R.drawable.backgroud_white_borderaccent)
                cbPaymentMethod.isChecked = true
            }
            else {
                rlPaymentMethodContainer.setBackgroundResource(R.drawable.backgroud_white_bordergray)
                cbPaymentMethod.isChecked = false
            }

            // Ids map to one layout each. An id missing from this list changes no image or
            // other container, so a recycled row keeps whatever its last bind set.
            llPaymentCredivaleContainer.visibility = View.GONE
            when (item.id) {
                1 -> {
                    imgPaymentMethod.setImageResource(R.drawable.ic_visa)
                    imgPaymentMethodAux.setImageResource(R.mipmap.ic_mastercad)
                    imgPaymentMethodAux.visibility = View.VISIBLE
                    imgPaymentMethodAux2.visibility = View.GONE
                    llPaynetContainer.visibility = View.GONE
                    llPaymentCardContainer.visibility = View.GONE
                    llSelectedCardContainer.visibility = View.GONE
                }
                2 -> {
                    imgPaymentMethod.setImageResource(R.drawable.ic_logo_credivale_small)
                    imgPaymentMethodAux.visibility = View.GONE
                    imgPaymentMethodAux2.visibility = View.GONE
                    llPaynetContainer.visibility = View.GONE
                    llPaymentCardContainer.visibility = View.GONE
                    llSelectedCardContainer.visibility = View.GONE
                    // Only id 2 shows the Credivale container. It is hidden above for other ids.
                    if (item.checked) llPaymentCredivaleContainer.visibility = View.VISIBLE
                    else llPaymentCredivaleContainer.visibility = View.GONE
                }
                3 -> {
                    imgPaymentMethod.setImageResource(R.mipmap.ic_logo_oxxo)
                    imgPaymentMethodAux.visibility = View.GONE
                    imgPaymentMethodAux2.visibility = View.GONE
                    llPaynetContainer.visibility = View.GONE
                    llPaymentCardContainer.visibility = View.GONE
                    llSelectedCardContainer.visibility = View.GONE
                }
                4 -> {
                    imgPaymentMethod.setImageResource(R.drawable.ic_paypal)
                    imgPaymentMethodAux.visibility = View.GONE
                    imgPaymentMethodAux2.visibility = View.GONE
                    llPaynetContainer.visibility = View.GONE
                    llPaymentCardContainer.visibility = View.GONE
                    llSelectedCardContainer.visibility = View.GONE
                }
                // Ids 5 and 9 run identical steps. Checked with a card shows the summary, e.g.
                // number "4242" becomes "**** 4242"; checked without a card shows the entry form;
                // unchecked hides both.
                5 -> {
                    imgPaymentMethod.setImageResource(R.drawable.ic_visa)
                    imgPaymentMethodAux.setImageResource(R.mipmap.ic_mastercad)
                    imgPaymentMethodAux.visibility = View.VISIBLE
                    imgPaymentMethodAux2.visibility = View.VISIBLE
                    llPaynetContainer.visibility = View.GONE
                    if (item.checked)
                    {
                        if (selectedCard != null) {
                            llPaymentCardContainer.visibility = View.GONE
                            llSelectedCardContainer.visibility = View.VISIBLE
                            tvSelectedCardNumber.setText("**** ".plus(selectedCard.number))
                            tvSelectedCardAlias.setText(selectedCard.alias)
                        }
                        else {
                            llPaymentCardContainer.visibility = View.VISIBLE
                            llSelectedCardContainer.visibility = View.GONE
                        }
                    }
                    else {
                        llPaymentCardContainer.visibility = View.GONE
                        llSelectedCardContainer.visibility = View.GONE
                    }
                }
                // Same layout rules as id 5, including the masked card number and the fallback to
                // the entry form when no card is selected.
                9 -> {
                    imgPaymentMethod.setImageResource(R.drawable.ic_visa)
                    imgPaymentMethodAux.setImageResource(R.mipmap.ic_mastercad)
                    imgPaymentMethodAux.visibility = View.VISIBLE
                    imgPaymentMethodAux2.visibility = View.VISIBLE
                    llPaynetContainer.visibility = View.GONE
                    if (item.checked)
                    {
                        if (selectedCard != null) {
                            llPaymentCardContainer.visibility = View.GONE
                            llSelectedCardContainer.visibility = View.VISIBLE
                            tvSelectedCardNumber.setText("**** ".plus(selectedCard.number))
                            tvSelectedCardAlias.setText(selectedCard.alias)
                        }
                        else {
                            llPaymentCardContainer.visibility = View.VISIBLE
                            llSelectedCardContainer.visibility = View.GONE
                        }
                    }
                    else {
                        llPaymentCardContainer.visibility = View.GONE
                        llSelectedCardContainer.visibility = View.GONE
                    }
                }
                // The Paynet container is hidden first and shown again only when checked, so an
                // unchecked recycled row never keeps it visible.
                10 -> {
                    imgPaymentMethod.setImageResource(R.drawable.ic_paynet)
                    imgPaymentMethodAux.visibility = View.GONE
                    imgPaymentMethodAux2.visibility = View.GONE
                    llPaynetContainer.visibility = View.GONE
                    llPaymentCardContainer.visibility = View.GONE
                    llSelectedCardContainer.visibility = View.GONE
                    if (item.checked) llPaynetContainer.visibility = View.VISIBLE
                }
            }

            // The item is updated with trimmed text on every keystroke. Each bind replaces the
            // watcher added by the previous bind.
            etFolioVale.addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // The field itself still shows what was typed; only the stored value is
                    // trimmed, e.g. " A12 " is kept as "A12".
                    item.folioVale = s.toString().trim()
                }
            }.also { folioWatcher = it })

            // Same write-back as the folio watcher, into ammountVale.
            etAmountVale.addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    item.ammountVale = s.toString().trim()
                }
            }.also { amountWatcher = it })

            // Same write-back as the folio watcher, into INE.
            etFolioINE.addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    item.INE = s.toString().trim()
                }
            }.also { ineWatcher = it })

            // Read once per bind, so a row bound before a month change keeps using the old month
            // for its correction.
            val currentMonth = Calendar.getInstance().get(Calendar.MONTH)

            // Replaces a month outside 1..12 with the current month (Calendar.MONTH is zero-based)
            tiCardMonthExpiration.addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Empty or non-numeric text returns early and is left as typed. A lone
                    // leading zero is also left as typed.
                    val month = s.toString().toIntOrNull() ?: return
                    // "0" is kept so the user can go on to type "05". "00" still parses to 0, is
                    // not the string "0", and so gets replaced.
                    if (s.toString() == "0") return
                    // Example: typing "13" in March gives month 13 > 12, so the text becomes "3".
                    // That setText calls this method again with a value in 1..12, so the
                    // correction stops after one round.
                    if (month < 1 || month > 12) {
                        tiCardMonthExpiration.setText((currentMonth + 1).toString())
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })
        }

        /**
         * setOnClickListener replaces any earlier click handler, so each bind leaves exactly one
         * handler per clickable view, tied to the current item and card.
         */
        fun setListener(item: PaymentMethod, selectedCard: CardResponse?, listener: OnPaymentMethodClick) {

            btnCardAction.setOnClickListener {
                listener.onSaveCard()
            }

            // The three card-option views differ only by the code passed with the card: 1 for
            // change, 2 for edit, 3 for delete. The card may be null.
            tvChangeSelectedCard.setOnClickListener {
                listener.onCardOptions(selectedCard, 1)
            }

            tvEditSelectedCard.setOnClickListener {
                listener.onCardOptions(selectedCard, 2)
            }
            tvDeleteSelectedCard.setOnClickListener {
                listener.onCardOptions(selectedCard, 3)
            }

            // Only reports the tap; the checked flags and the row's border change only once
            // selectMethod or getMethodSelected runs and the rows are rebound.
            cbPaymentMethod.setOnClickListener {
                listener.onPaymentMethodClick(item)
            }

            btnValidateVale.setOnClickListener {
                // Reads the fields directly at click time rather than the item's stored values,
                // trimmed the same way.
                val folio = etFolioVale.text.toString().trim()
                val ammount = etAmountVale.text.toString().trim()

                listener.onValidateValeClick(folio, ammount)
            }

            // Each card field's watcher sends a fresh JSON object holding all six fields, taking
            // the changed field's value from s and the rest from the other inputs. Values are
            // untrimmed, and keys are titular, number, month, year, cvv and alias.
            tiCardName.addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    var cardJSON = JSONObject()
                    cardJSON.put("titular", s.toString())
                    cardJSON.put("number", tiCardNumber.text.toString())
                    cardJSON.put("month", tiCardMonthExpiration.text.toString())
                    cardJSON.put("year", tiCardYearExpiration.text.toString())
                    cardJSON.put("cvv", tiCardCVV.text.toString())
                    cardJSON.put("alias", tiCardAlias.text.toString())
                    listener.onCardData(cardJSON)
                }

            })

            tiCardNumber.addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    var cardJSON = JSONObject()
                    cardJSON.put("titular", tiCardName.text.toString())
                    cardJSON.put("number", s.toString())
                    cardJSON.put("month", tiCardMonthExpiration.text.toString())
                    cardJSON.put("year", tiCardYearExpiration.text.toString())
                    cardJSON.put("cvv", tiCardCVV.text.toString())
                    cardJSON.put("alias", tiCardAlias.text.toString())
                    listener.onCardData(cardJSON)
                }

            })

            tiCardMonthExpiration.addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                // onTextChanged runs before afterTextChanged, so typing "13" first sends month
                // "13" and then, after the bind-time watcher corrects it, sends the corrected
                // month as a second snapshot.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    var cardJSON = JSONObject()
                    cardJSON.put("titular", tiCardName.text.toString())
                    cardJSON.put("number", tiCardNumber.text.toString())
                    cardJSON.put("month", s.toString())
                    cardJSON.put("year", tiCardYearExpiration.text.toString())
                    cardJSON.put("cvv", tiCardCVV.text.toString())
                    cardJSON.put("alias", tiCardAlias.text.toString())
                    listener.onCardData(cardJSON)
                }

            })

            tiCardYearExpiration.addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                // Year text is passed as typed; no range check applies to it here.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    var cardJSON = JSONObject()
                    cardJSON.put("titular", tiCardName.text.toString())
                    cardJSON.put("number", tiCardNumber.text.toString())
                    cardJSON.put("month", tiCardMonthExpiration.text.toString())
                    cardJSON.put("year", s.toString())
                    cardJSON.put("cvv", tiCardCVV.text.toString())
                    cardJSON.put("alias", tiCardAlias.text.toString())
                    listener.onCardData(cardJSON)
                }

            })

            tiCardCVV.addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    var cardJSON = JSONObject()
                    cardJSON.put("titular", tiCardName.text.toString())
                    cardJSON.put("number", tiCardNumber.text.toString())
                    cardJSON.put("month", tiCardMonthExpiration.text.toString())
                    cardJSON.put("year", tiCardYearExpiration.text.toString())
                    // The CVV text travels in the same snapshot as the other card fields on every
                    // keystroke in any of them.
                    cardJSON.put("cvv", s.toString())
                    cardJSON.put("alias", tiCardAlias.text.toString())
                    listener.onCardData(cardJSON)
                }

            })

            tiCardAlias.addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    var cardJSON = JSONObject()
                    cardJSON.put("titular", tiCardName.text.toString())
                    cardJSON.put("number", tiCardNumber.text.toString())
                    cardJSON.put("month", tiCardMonthExpiration.text.toString())
                    cardJSON.put("year", tiCardYearExpiration.text.toString())
                    cardJSON.put("cvv", tiCardCVV.text.toString())
                    // The alias is part of the snapshot like the other fields. A saved card's
                    // alias is shown in tvSelectedCardAlias during bind.
                    cardJSON.put("alias", s.toString())
                    listener.onCardData(cardJSON)
                }

            })
        }
    }
}
