/*
 * Shows a list of TaxData records as cards in a RecyclerView, each card giving the RFC, the full
 * name and the email. The setup method TaxDataAdapter must run before any row is bound, because it
 * fills the lateinit listener and option that every bind reads. onBindViewHolder hands each item
 * to its ViewHolder, which draws it and wires three click targets to the shared listener, telling
 * them apart by an integer code. setSelected marks the chosen items and redraws the whole list so
 * the highlighted border moves.
 */
package com.ixtetec.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.ixtetec.Interfaces.OnTaxDataClick
import com.caldatra.Network.TaxData
import com.caldatra.R

class TaxDataAdapter: RecyclerView.Adapter<TaxDataAdapter.ViewHolder>() {
    private var taxDataList = ArrayList<TaxData>()
    private lateinit var listener: OnTaxDataClick
    private lateinit var option: String

    /**
     * This is a plain method, not a constructor, and the adapter holds the same list object the
     * caller passes in.
     */
    fun TaxDataAdapter(taxDataList: ArrayList<TaxData>, option: String, listener: OnTaxDataClick){
        this.taxDataList = taxDataList
        this.listener = listener
        this.option = option
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = taxDataList[position]

        holder.bind(item, option)
        holder.setListener(item, listener)
    }

    override fun getItemCount(): Int {
        return taxDataList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return ViewHolder(layoutInflater.inflate(R.layout.item_tax_data, parent, false))
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvCustomerRFC = view.findViewById<View>(R.id.tvCustomerRFC) as TextView
        val tvCustomerName = view.findViewById<View>(R.id.tvCustomerName) as TextView
        val tvCustomerMail = view.findViewById<View>(R.id.tvCustomerMail) as TextView
        val tvEditData = view.findViewById<View>(R.id.tvEditData) as TextView
        val tvDeleteData = view.findViewById<View>(R.id.tvDeleteData) as TextView
        val llButtons = view.findViewById<View>(R.id.llButtons) as LinearLayout
        val containerTaxData = view.findViewById<View>(R.id.containerTaxData) as CardView


        fun bind(item: TaxData, option: String){
            tvCustomerRFC.text = item.rfc
            tvCustomerName.text = "${item.name} ${item.firstLastName} ${item.secondLastName}"
            tvCustomerMail.text = item.email

            // The option "shopping" hides the edit and delete buttons; any other value shows them.
            if(option == "shopping"){
                llButtons.visibility = View.GONE
            }else{
                llButtons.visibility = View.VISIBLE
            }

            // The accent border marks a selected item and the gray border marks every other item.
            if(item.selected){
                containerTaxData.setBackgroundResource(R.drawable.backgroud_white_borderaccent)
            }else{
                containerTaxData.setBackgroundResource(R.drawable.backgroud_white_bordergray)
            }
        }


        fun setListener(item: TaxData, listener: OnTaxDataClick){
            // The codes are 1 from tvEditData, 2 from tvDeleteData and 3 from a tap anywhere on
            // the card.
            tvEditData.setOnClickListener { listener.onTaxDataClick(item, 1) }
            tvDeleteData.setOnClickListener { listener.onTaxDataClick(item, 2) }
            containerTaxData.setOnClickListener { listener.onTaxDataClick(item, 3) }
        }
    }

    /**
     * Clears the flag on every item, then sets it on each item equal to the argument under
     * TaxData's equals, so an item not in the list leaves nothing selected. The whole list is
     * redrawn because any row's border may have changed.
     */
    fun setSelected(item: TaxData) {
        for(data in taxDataList){
            data.selected = false
            if(data == item){
                data.selected = true
            }
        }
        notifyDataSetChanged()
    }
}
