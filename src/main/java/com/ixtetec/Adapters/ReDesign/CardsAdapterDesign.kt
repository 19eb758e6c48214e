/*
 * Shows cards as selectable rows with alias text, type and number text, and a logo chosen by type.
 * Selection is held in each card's checked flag. selectCard and unselectAll rewrite those flags
 * and redraw every row, while a checkbox tap only reports the card to the listener and changes no
 * flag. The setup method must run before any row binds, because the listener is late-initialized.
 */
package com.ixtetec.Adapters.ReDesign

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caldatra.Interfaces.OnCardsClick
import com.caldatra.Network.CardResponse
import com.caldatra.R

class CardsAdapterDesign : RecyclerView.Adapter<CardsAdapterDesign.ViewHolder>() {
    var cardsList : MutableList<CardResponse> = ArrayList()
    var selectedCard : CardResponse? = null
    private lateinit var listener: OnCardsClick
    private lateinit var context: Context

    /**
     * This ordinary method keeps the caller's list itself rather than a copy, so flag changes made
     * by selectCard are seen by anyone else holding that list.
     */
    fun CardsAdapterDesign(cardsList: MutableList<CardResponse> , listener: OnCardsClick){
        this.cardsList = cardsList
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        context = parent.context
        return ViewHolder(inflater.inflate(R.layout.item_cards_design, parent, false))
    }

    override fun getItemCount(): Int = cardsList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = cardsList.get(position)

        holder.bind(item, context,selectedCard)
        holder.setListener(item, selectedCard, listener)
    }

    fun selectCard(card: CardResponse){
        // Mark only the card with the matching id as checked
        for(item in cardsList){
            // Ids are compared, not object identity: for ids 4, 7 and 9 and a card with id 7, only
            // the second is checked, and if no id matches, none is.
            if(item.id == card.id){
                item.checked = true
            } else {
                item.checked = false
            }
        }
        notifyDataSetChanged()
    }

    fun unselectAll(){
        for(item in cardsList){
            item.checked = false
        }
        notifyDataSetChanged()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view){
        private val tvCardAlias = view.findViewById(R.id.tvCardAlias) as TextView
        private val tvCardDescription = view.findViewById(R.id.tvCardDescription) as TextView
        private val cbSelectedCard = view.findViewById(R.id.cbSelectedCard) as CheckBox
        private val imgCard = view.findViewById(R.id.imgCard) as ImageView
        private val rlCardContainer = view.findViewById(R.id.rlCardContainer) as RelativeLayout

        fun bind(item: CardResponse, context: Context, selectedCard: CardResponse?){
            tvCardAlias.text = item.alias
            // For type "visa" and number "1234", the text reads "visa terminación 1234".
            tvCardDescription.text = item.type + " terminación " + item.number

            // Background and checkbox are both set in each branch, so a recycled row does not keep
            // the previous card's look.
            if(item.checked){
                rlCardContainer.setBackgroundResource(R.drawable.backgroud_gray_borderblue)
                cbSelectedCard.isChecked = true
            } else {
                rlCardContainer.setBackgroundResource(R.drawable.background_gray_radius)
                cbSelectedCard.isChecked = false
            }

            // Matches exact lowercase strings; any other type, including a differently cased one,
            // clears the image so no stale logo remains from a recycled row.
            when(item.type){
                "mastercard" -> {
                    imgCard.setImageResource(R.drawable.ic_mastercard)
                }

                "visa"-> {
                    imgCard.setImageResource(R.drawable.ic_visa)
                }

                "american-express"-> {
                    imgCard.setImageResource(R.drawable.ic_amex)
                }

                else -> {
                    imgCard.setImageDrawable(null)
                }
            }
        }

        fun setListener(item: CardResponse, selectedCard: CardResponse?, listener: OnCardsClick){
            // Reports the bound card with the constant 1; the adapter's checked flags stay
            // unchanged until selectCard or unselectAll runs.
            cbSelectedCard.setOnClickListener { listener.onCardsClick(item, 1) }
        }
    }
}
