/*
 * Lists price filter options as checkboxes labelled with a description and a count, and forwards
 * each checkbox click to an OnPricesFilterClick listener. The setup method drops options whose
 * count is zero or less, then stores the remaining list and the listener; it must run before
 * binding. onCreateViewHolder captures the context used for the tint colours, and onBindViewHolder
 * sets each row's checked state, label and tint from its item.
 */
package com.ixtetec.Adapters.ReDesign

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.caldatra.Interfaces.OnPricesFilterClick
import com.caldatra.Network.PricesFilter
import com.caldatra.R
import com.caldatra.Utils.Utilities

class PricesFilterAdapterDesign : RecyclerView.Adapter<PricesFilterAdapterDesign.ViewHolder>() {

    var filterList: List<PricesFilter> = arrayListOf()
    lateinit var context: Context
    lateinit var listener: OnPricesFilterClick

    fun PricesFilterAdapterDesign(
        filterList: List<PricesFilter>,
        listener: OnPricesFilterClick
    ) {
        // Counts of 3, 0 and 5 give two rows, kept in their original order. Positions and listener
        // callbacks refer to this filtered list, not to the list passed in.
        val tempList: MutableList<PricesFilter> = arrayListOf()
        for (item in filterList) {
            if (item.count > 0) {
                tempList.add(item)
            }
        }
        this.filterList = tempList
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        context = parent.context
        return ViewHolder(
            inflater.inflate(
                R.layout.item_filter_brand,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return filterList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val item = filterList[position]
        holder.bind(
            item,
            context
        )
        holder.setListener(
            item,
            listener
        )
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val cbValue: CheckBox = view.findViewById(R.id.cbValue)
        private val tvValueName: TextView = view.findViewById(R.id.tvValueName)

        fun bind(
            item: PricesFilter,
            context: Context
        ) {
            // Checked state and tint come from item.checked only at bind time. This code does not
            // change item.checked, so the row shows the item's value again whenever it is bound.
            cbValue.isChecked = item.checked
            // The label reads as the description followed by the count, passed through
            // numberFormat, in parentheses.
            tvValueName.text = "${item.description} (${Utilities().numberFormat(item.count)})"
            if (cbValue.isChecked) {
                cbValue.buttonTintList = context.getColorStateList(R.color.colorBlueSea)
            } else {
                cbValue.buttonTintList = context.getColorStateList(R.color.colorGrayCheckbox)
            }
        }

        fun setListener(
            item: PricesFilter,
            listener: OnPricesFilterClick
        ) {
            // CheckBox toggles itself before calling its click listener, so the listener receives
            // the checkbox with isChecked already showing the new state, along with the item.
            cbValue.setOnClickListener {
                listener.onPricesFilterClick(
                    item,
                    cbValue
                )
            }
        }
    }
}
