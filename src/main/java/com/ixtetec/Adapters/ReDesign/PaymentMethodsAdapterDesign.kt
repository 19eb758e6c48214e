/*
 * Shows the checkout's payment methods as a RecyclerView list, with one row per
 * PaymentMethodsResponse; each method's checked and blocked flags and its cards decide how its row
 * looks. Selection lives in two places: the checked flags inside methodList, and the adapter-wide
 * selectedCard. The selection methods update both and then redraw every row with
 * notifyDataSetChanged. Rows never change selection themselves; they report taps through
 * OnPaymentMethodCheckoutClick. CrediVale text typed into a row is written straight into that
 * row's method object. The same-named setup method must run before any row is bound, because
 * listener is lateinit.
 */
package com.ixtetec.Adapters.ReDesign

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
import com.caldatra.Network.CardResponse
import com.caldatra.Network.PaymentMethodsResponse
import com.caldatra.R
import com.google.android.material.textfield.TextInputEditText
import com.ixtetec.Interfaces.ReDesign.OnPaymentMethodCheckoutClick

/**
 * Formas de pago del checkout rediseñado (CheckoutShippingActivity). Cada método trae sus tarjetas
 * (ids 5 NetPay y 9 OpenPay); CrediVale (id 2) guarda folio, monto e INE en el propio método.
 */
class PaymentMethodsAdapterDesign : RecyclerView.Adapter<PaymentMethodsAdapterDesign.ViewHolder>() {

    var methodList: ArrayList<PaymentMethodsResponse> = ArrayList()
    /**
     * The card shown under whichever card method is checked; bind shows it only in the row whose
     * cards contain a card with the same id.
     */
    var selectedCard: CardResponse? = null
    private lateinit var listener: OnPaymentMethodCheckoutClick

    /**
     * This is an ordinary method, not a constructor, despite the class name. It swaps in the list
     * and the listener but does not notify the adapter.
     */
    fun PaymentMethodsAdapterDesign(methodList: ArrayList<PaymentMethodsResponse>, listener: OnPaymentMethodCheckoutClick) {
        // The caller's list object itself is kept, so flag changes made here are visible through
        // the caller's reference too.
        this.methodList = methodList
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_payment_method, parent, false))
    }

    override fun getItemCount(): Int = methodList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Every row receives the same selectedCard, and bind decides whether it belongs to that
        // row.
        holder.bind(methodList[position], selectedCard, listener)
    }

    fun unselectCards() {
        // Clears the card checks in every method but leaves each method's own checked flag as it
        // was.
        methodList.forEach { method -> method.cards.forEach { it.checked = false } }
        selectedCard = null
        notifyDataSetChanged()
    }

    /**
     * True when at least one method is not blocked; an empty list gives false.
     */
    fun getPaymentsAvailable(): Boolean = methodList.any { !it.blocked }

    fun selectMethod(paymentMethod: PaymentMethodsResponse, selectedCard: CardResponse?) {
        // Exactly the method with the matching id becomes checked and all others are unchecked; an
        // id that is not in the list unchecks every method. selectedCard is replaced even when
        // null is passed.
        methodList.forEach { it.checked = it.id == paymentMethod.id }
        this.selectedCard = selectedCard
        notifyDataSetChanged()
    }

    /**
     * La tarjeta marcada por el servidor como seleccionada, o la primera del método.
     */
    fun selectCardDefault(methodId: Int): CardResponse? {
        // Example: for methodId 9 with cards [A, B(selected)] this picks B; with [A, B] and none
        // selected it picks A; with no cards, or no method 9, it returns null and changes nothing.
        val cards = methodList.firstOrNull { it.id == methodId }?.cards ?: return null
        val card = cards.firstOrNull { it.selected } ?: cards.firstOrNull() ?: return null
        selectCard(card, methodId)
        return card
    }

    fun selectCard(card: CardResponse, methodId: Int) {
        // Only the given method's cards are re-flagged, and other methods keep theirs; if methodId
        // is not found, no card changes, yet selectedCard is still set.
        methodList.firstOrNull { it.id == methodId }?.cards?.forEach { it.checked = it.id == card.id }
        selectedCard = card
        notifyDataSetChanged()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val rlPaymentMethodContainer = view.findViewById<RelativeLayout>(R.id.rlPaymentMethodContainer)
        private val cbPaymentMethod = view.findViewById<CheckBox>(R.id.cbPaymentMethod)
        private val imgPaymentMethod = view.findViewById<ImageView>(R.id.imgPaymentMethod)
        private val tvPaymentMethodTitle = view.findViewById<TextView>(R.id.tvPaymentMethodTitle)
        private val tvPaymentMethodDescription = view.findViewById<TextView>(R.id.tvPaymentMethodDescription)
        private val llSelectedCardContainer = view.findViewById<LinearLayout>(R.id.llSelectedCardContainer)
        private val tvSelectedCardAlias = view.findViewById<TextView>(R.id.tvSelectedCardAlias)
        private val tvSelectedCardNumber = view.findViewById<TextView>(R.id.tvSelectedCardNumber)
        private val tvChangeSelectedCard = view.findViewById<TextView>(R.id.tvChangeSelectedCard)
        private val llPaymentCredivaleContainer = view.findViewById<LinearLayout>(R.id.llPaymentCredivaleContainer)
        private val etFolioVale = view.findViewById<TextInputEditText>(R.id.etFolioVale)
        private val etAmountVale = view.findViewById<TextInputEditText>(R.id.etAmountVale)
        private val etFolioINE = view.findViewById<TextInputEditText>(R.id.etFolioINE)
        private val btnValidateVale = view.findViewById<Button>(R.id.btnValidateVale)
        /**
         * The method this row currently edits. The text watchers write into it, and it stays null
         * while bind refills the fields.
         */
        private var item: PaymentMethodsResponse? = null

        init {
            // These views are hidden once per holder, and nothing in this adapter shows them
            // again.
            view.findViewById<View>(R.id.tvEditSelectedCard).visibility = View.GONE
            view.findViewById<View>(R.id.tvDeleteSelectedCard).visibility = View.GONE
            view.findViewById<View>(R.id.imgPaymentMethodAux).visibility = View.GONE
            view.findViewById<View>(R.id.imgPaymentMethodAux2).visibility = View.GONE
            // The watchers are attached once per holder, not once per bind, so they write into
            // whatever item the holder is bound to at that moment.
            etFolioVale.addTextChangedListener(watcher { item?.folioVale = it })
            etAmountVale.addTextChangedListener(watcher { item?.ammountVale = it })
            etFolioINE.addTextChangedListener(watcher { item?.INE = it })
        }

        private fun watcher(set: (String) -> Unit) = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Each change stores the trimmed text; for example, " 123 " is saved as "123".
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                set(s.toString().trim())
            }
        }

        fun bind(item: PaymentMethodsResponse, selectedCard: CardResponse?, listener: OnPaymentMethodCheckoutClick) {
            // Detaching the item first means the setText calls below fire the watchers into
            // nothing, instead of copying one method's CrediVale values into the previously bound
            // method.
            this.item = null
            tvPaymentMethodTitle.text = item.name
            // A blocked method shows its blockedMessage in place of its description and cannot be
            // checked.
            tvPaymentMethodDescription.text = if (item.blocked) item.blockedMessage else item.description
            cbPaymentMethod.isChecked = item.checked
            cbPaymentMethod.isEnabled = !item.blocked
            rlPaymentMethodContainer.setBackgroundResource(
                if (item.checked) R.drawable.backgroud_white_borderaccent else R.drawable.backgroud_white_bordergray)
            // The logo is picked by the numeric method id alone; ids 5 and 9 are also the card
            // methods below, and id 2 is the CrediVale one.
            when (item.id) {
                1 -> imgPaymentMethod.setImageResource(R.drawable.ic_card_types)
                2 -> imgPaymentMethod.setImageResource(R.drawable.ic_logo_credivale_small)
                3 -> imgPaymentMethod.setImageResource(R.mipmap.ic_logo_oxxo)
                4 -> imgPaymentMethod.setImageResource(R.drawable.ic_paypal)
                5 -> imgPaymentMethod.setImageResource(R.drawable.ic_logo_netpay)
                9 -> imgPaymentMethod.setImageResource(R.drawable.ic_openpay)
                10 -> imgPaymentMethod.setImageResource(R.drawable.ic_paynet)
            }

            // The CrediVale block appears only for id 2, and only while that method is checked.
            llPaymentCredivaleContainer.visibility = if (item.checked && item.id == 2) View.VISIBLE else View.GONE
            etFolioVale.setText(item.folioVale)
            etAmountVale.setText(item.ammountVale)
            etFolioINE.setText(item.INE)
            // The item is re-attached only after the fields are filled, so from here on typing
            // updates this method.
            this.item = item

            val isCardMethod = item.id == 5 || item.id == 9
            llSelectedCardContainer.visibility = if (item.checked && isCardMethod) View.VISIBLE else View.GONE
            // The card is kept only if this method has a card with the same id; otherwise the
            // alias shows the no-cards text and the number stays blank.
            val card = selectedCard?.takeIf { selected -> item.cards.any { it.id == selected.id } }
            tvSelectedCardAlias.text = card?.alias ?: "No tienes tarjetas registradas"
            // The stored number is appended after the masked groups; for example, "4242" shows as
            // "**** **** **** 4242".
            tvSelectedCardNumber.text = if (card != null) "**** **** **** " + card.number else ""
            // The link text depends only on whether the method has any cards, not on whether one
            // is selected.
            tvChangeSelectedCard.text = if (item.cards.isEmpty()) "Agregar tarjeta" else "Cambiar"

            val select = View.OnClickListener {
                // Tapping a blocked method only unchecks its box; otherwise the listener decides
                // what happens, so the row's state changes only once a select method redraws it.
                if (!item.blocked) listener.onPaymentMethodClick(item) else cbPaymentMethod.isChecked = false
            }
            cbPaymentMethod.setOnClickListener(select)
            rlPaymentMethodContainer.setOnClickListener(select)
            tvChangeSelectedCard.setOnClickListener {
                // With no cards, the link asks to add one; otherwise it asks to change the card.
                // Both calls pass the method id.
                if (item.cards.isEmpty()) listener.addCardUser(item.id) else listener.changeCardUser(item.id)
            }
            btnValidateVale.setOnClickListener {
                // Validation reads the fields directly rather than the values the watchers stored,
                // and the INE field is not passed.
                listener.onValidateValeClick(etFolioVale.text.toString().trim(), etAmountVale.text.toString().trim())
            }
        }
    }
}
