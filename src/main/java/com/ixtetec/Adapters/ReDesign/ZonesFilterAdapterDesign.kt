/*
 * Lists zone filter options as checkboxes labeled with a name and a result count. The data method
 * drops zones whose count is zero or negative before storing them, while searchFilter stores its
 * list as given and redraws. Each checkbox click goes to the listener together with the CheckBox
 * itself. The tint follows item.checked only when the row is bound again.
 */
package com.ixtetec.Adapters.ReDesign

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixtetec.Interfaces.OnZonesFilterClick
import com.caldatra.Network.ZonesFilter
import com.caldatra.R
import com.caldatra.Utils.Utilities

class ZonesFilterAdapterDesign : RecyclerView.Adapter<ZonesFilterAdapterDesign.ViewHolder>() {

    var filterList: MutableList<ZonesFilter> = mutableListOf()
    lateinit var listener: OnZonesFilterClick
    lateinit var context: Context

    // Sets the adapter's data, keeping only zones with results; called on an already created instance
    fun ZonesFilterAdapterDesign(filterList: MutableList<ZonesFilter>, listener: OnZonesFilterClick) {
        // Keeps the input order, so counts of 3, 0 and 5 give two rows: the first and the third.
        val zonesFilter = mutableListOf<ZonesFilter>()
        for (filter in filterList) {
            if (filter.count > 0) {
                zonesFilter.add(filter)
            }
        }
        this.filterList = zonesFilter
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        context = parent.context
        val view = layoutInflater.inflate(R.layout.item_filter_brand, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = filterList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = filterList[position]
        holder.bind(item, context)
        holder.setListener(item, listener)
    }

    fun searchFilter(filterList: MutableList<ZonesFilter>) {
        // Unlike the data method, this keeps zones whose count is zero.
        this.filterList = filterList
        notifyDataSetChanged()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val cbValue = view.findViewById(R.id.cbValue) as CheckBox
        private val tvValueName = view.findViewById(R.id.tvValueName) as TextView

        fun bind(item: ZonesFilter, context: Context) {
            cbValue.isChecked = item.checked
            // The label reads "name (count)", with the count formatted by
            // Utilities().numberFormat.
            tvValueName.text = "${item.name} (${Utilities().numberFormat(item.count)})"
            // The tint comes from the checked state set just above: the colorBlueSea list when
            // checked, and colorGrayCheckbox otherwise.
            if (cbValue.isChecked) {
                cbValue.buttonTintList = context.getColorStateList(R.color.colorBlueSea)
            } else {
                cbValue.buttonTintList = context.getColorStateList(R.color.colorGrayCheckbox)
            }
        }

        fun setListener(item: ZonesFilter, listener: OnZonesFilterClick) {
            // The CheckBox has already toggled its own checked state when this runs, so the
            // listener can read the new state from it. item.checked is not changed here.
            cbValue.setOnClickListener { listener.onZonesFilterClick(item, cbValue) }
        }
    }
}
