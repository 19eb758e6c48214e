/*
 * Lists attribute filter values as checkbox rows, each labelled with its description and a
 * formatted result count. AttributesFilterAdapterDesign sets the list and the listener and drops
 * values whose count is zero or lower. It must be called before binding because the listener is
 * lateinit. searchFilter later swaps in another list as given and redraws all rows. When a row is
 * bound, its checkbox tint follows its checked flag.
 */
package com.ixtetec.Adapters.ReDesign

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.caldatra.Interfaces.OnAttributesFilterClick
import com.caldatra.Network.AttributesFilter
import com.caldatra.R
import com.caldatra.Utils.Utilities

class AttributesFilterAdapterDesign : RecyclerView.Adapter<AttributesFilterAdapterDesign.ViewHolder>() {
    var filterList: List<AttributesFilter> = ArrayList()
    lateinit var listener: OnAttributesFilterClick
    lateinit var context: Context

    // Sets the adapter data after construction, keeping only filters with results.
    fun AttributesFilterAdapterDesign(filterList: List<AttributesFilter>, listener: OnAttributesFilterClick) {
        // Counts of 5, 0 and 2 give two rows, because only counts above zero are kept.
        this.filterList = filterList.filter { it.count > 0 }
        this.listener = listener
    }
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val cbValue: CheckBox = view.findViewById(R.id.cbValue)
        private val tvValueName: TextView = view.findViewById(R.id.tvValueName)

        fun bind(item: AttributesFilter, context: Context) {
            cbValue.isChecked = item.checked
            tvValueName.text = "${item.description} (${Utilities().numberFormat(item.count)})"
            // The tint is picked from the flag just set, so a recycled row never keeps the color
            // of the row it showed before.
            if (cbValue.isChecked) {
                cbValue.buttonTintList = context.getColorStateList(R.color.colorBlueSea)
            } else {
                cbValue.buttonTintList = context.getColorStateList(R.color.colorGrayCheckbox)
            }
        }

        fun setListener(item: AttributesFilter, listener: OnAttributesFilterClick) {
            // Passes the CheckBox itself, so the listener can read its state after the click has
            // toggled it.
            cbValue.setOnClickListener { listener.onAttributesFilterClick(item, cbValue) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        context = parent.context
        val view = inflater.inflate(R.layout.item_filter_brand, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return filterList.size
    }

    fun searchFilter(filterList: List<AttributesFilter>) {
        // Unlike the setup method, this keeps zero-count entries exactly as given.
        this.filterList = filterList
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = filterList[position]
        holder.bind(item, context)
        holder.setListener(item, listener)
    }
}
