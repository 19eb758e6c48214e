/*
 * Lists a user's saved cards. Each row shows the alias and the number after a fixed masked prefix,
 * and a tap anywhere on the row container reports the card to an OnCardsClick listener with the
 * code 0. The CheckoutCardsUserAdapter method supplies the list and the listener and must be
 * called before the first bind, since the listener is lateinit.
 */
package com.ixtetec.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caldatra.Interfaces.OnCardsClick
import com.caldatra.Network.CardResponse
import com.caldatra.R

class CheckoutCardsUserAdapter : RecyclerView.Adapter<CheckoutCardsUserAdapter.ViewHolder>() {

    var cardsUSer = ArrayList<CardResponse>()
    lateinit var listener : OnCardsClick

    /**
     * This is an ordinary method, not a constructor; the given list replaces the field by
     * reference.
     */
    fun CheckoutCardsUserAdapter(cardsUSer: ArrayList<CardResponse>, listener : OnCardsClick) {
        this.cardsUSer = cardsUSer
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_cards_checkout, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val itemUser = cardsUSer[position]
        holder.bind(itemUser)
        holder.setListener(itemUser, listener)
    }

    override fun getItemCount(): Int {
        return cardsUSer.size
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvCardAlias = view.findViewById(R.id.tvCardAlias) as TextView
        val tvCardNumber = view.findViewById(R.id.tvCardNumber) as TextView
        val llCardContainer = view.findViewById(R.id.llCardContainer) as LinearLayout

        fun bind(card: CardResponse) {
            tvCardAlias.text = card.alias
            // The number is appended unchanged, e.g. "4242" shows as "**** **** **** 4242".
            tvCardNumber.text = "**** **** **** " +card.number
        }

        fun setListener(card: CardResponse, listener: OnCardsClick) {
            // The whole container takes the tap, not just the text.
            llCardContainer.setOnClickListener {
                listener.onCardsClick(card, 0)
            }
        }

    }
}
