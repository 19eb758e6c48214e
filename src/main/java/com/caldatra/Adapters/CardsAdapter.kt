/*
 * Lists saved payment cards in one of two modes, chosen when CardResponsesAdapter(list, checkout,
 * listener) is called: in checkout mode each row shows a selection checkbox, otherwise edit and
 * delete options. Taps are forwarded to OnCardsClick with an action code, and selectedCard and
 * getCardSelected mark cards as checked by id. The initializer must run before binding, since it
 * sets the lateinit listener.
 */
package com.caldatra.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caldatra.Interfaces.OnCardsClick
import com.caldatra.Network.CardResponse
import com.caldatra.R

class CardsAdapter : RecyclerView.Adapter<CardsAdapter.ViewHolder>() {

    private var cardList = listOf<CardResponse>()
    private var checkout = false
    private lateinit var listener: OnCardsClick
    private lateinit var context: Context

    fun CardResponsesAdapter(cardList: List<CardResponse>, checkout: Boolean, listener: OnCardsClick) {
        this.cardList = cardList
        this.listener = listener
        this.checkout = checkout
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvCardName = view.findViewById<View>(R.id.tvCardName) as TextView
        val tvCardNumber = view.findViewById<View>(R.id.tvCardNumber) as TextView
        val tvEditCard = view.findViewById<View>(R.id.tvEditCard) as TextView
        val tvDeleteCard = view.findViewById<View>(R.id.tvDeleteCard) as TextView
        val cbSelectedCard = view.findViewById<View>(R.id.cbSelectedCard) as CheckBox
        val llOptionsContainer = view.findViewById<View>(R.id.llOptionsContainer) as LinearLayout

        fun bind(item: CardResponse, checkout: Boolean) {
            // The name is titular plus the alias in brackets when one exists: titular "Main" with
            // alias "Work" gives "Main (Work)", while an empty or null alias gives just "Main".
            val alias = "(${item.alias})"
            if (item.alias.isNullOrEmpty()) {
                tvCardName.text = item.titular
            } else {
                tvCardName.text = "${item.titular} $alias"
            }
            // The stored number follows a fixed mask, so "1234" displays as "**** 1234".
            tvCardNumber.text = "**** ${item.number}"

            if (checkout) {
                cbSelectedCard.visibility = View.VISIBLE
                llOptionsContainer.visibility = View.GONE
            } else {
                cbSelectedCard.visibility = View.GONE
                llOptionsContainer.visibility = View.VISIBLE
            }
            cbSelectedCard.isChecked = item.checked
        }

        // Action codes: 1 = select, 2 = edit, 3 = delete
        fun setListener(item: CardResponse, listener: OnCardsClick) {
            cbSelectedCard.setOnClickListener {
                listener.onCardsClick(item, 1)
            }
            tvEditCard.setOnClickListener {
                listener.onCardsClick(item, 2)
            }
            tvDeleteCard.setOnClickListener {
                listener.onCardsClick(item, 3)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_cards, parent, false))
    }

    override fun getItemCount() = cardList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val response = cardList[position]
        holder.bind(response, checkout)
        holder.setListener(response, listener)
    }

    /**
     * Checks every card whose id matches and returns the last match, or null if none matches;
     * other cards keep their checked flag, and then all rows are redrawn.
     */
    fun selectedCard(id: Int): CardResponse? {
        var cardItem: CardResponse? = null
        for (item in cardList) {
            if (item.id == id) {
                item.checked = true
                cardItem = item
            }
        }
        notifyDataSetChanged()
        return cardItem
    }

    fun getCardSelected(id: Int): CardResponse? {
        var cardItem: CardResponse? = null
        // Unlike selectedCard, this unchecks every non-matching card, so at most the matching ids
        // stay checked. It does not notify the adapter, so the visible checkboxes change only when
        // rows are next bound.
        for (item in cardList) {
            if (item.id == id) {
                item.checked = true
                cardItem = item
            } else item.checked = false
        }
        return cardItem
    }
}
