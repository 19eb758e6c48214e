/*
 * Lists zone filters as checkboxes whose labels show the zone name and its count, and reports each
 * tap to a listener. The setup method ZonesFilterAdapter keeps only zones with a count above zero
 * and must run before binding, because it sets the lateinit listener. The context is captured in
 * onCreateViewHolder and reused in bind to build the styled label text. searchFilter swaps in a
 * new list and redraws every row.
 */
package com.ixtetec.Adapters

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox

import androidx.recyclerview.widget.RecyclerView

import com.ixtetec.Interfaces.OnZonesFilterClick
import com.caldatra.Network.ZonesFilter
import com.caldatra.R
import com.caldatra.Utils.Utilities

class ZonesFilterAdapter : RecyclerView.Adapter<ZonesFilterAdapter.ViewHolder>(){

    lateinit var listener: OnZonesFilterClick
    var filterList = listOf<ZonesFilter>()
    lateinit var context: Context

    /**
     * For example, zones with counts 3, 0 and 5 leave a list of two zones, the first and the
     * third.
     */
    fun ZonesFilterAdapter(filterList: List<ZonesFilter>, listener: OnZonesFilterClick){
        // Only zones with at least one result are shown
        var newFilterList = mutableListOf<ZonesFilter>()
        for(item in filterList){
            if(item.count > 0){
                newFilterList.add(item)
            }
        }
        this.filterList = newFilterList
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // Kept so onBindViewHolder can pass it to bind, which relies on a holder being created
        // before any bind runs.
        context = parent.context
        return ViewHolder(layoutInflater.inflate(R.layout.item_filter_check, parent, false))
    }

    override fun getItemCount(): Int {
        return filterList.size;
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val currentFilter = filterList[position]
        holder.bind(currentFilter, context)
        holder.setListener(currentFilter, listener)
    }

    /**
     * Unlike the setup method, this takes the list as given, so zones with a count of zero are
     * shown too.
     */
    fun searchFilter(filterList: List<ZonesFilter>) {
        this.filterList = filterList
        notifyDataSetChanged()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val checkboxFilter: CheckBox = view.findViewById(R.id.cbFilter)

        fun bind(item: ZonesFilter, context: Context) {

            checkboxFilter.text = TextUtils.concat(
                    Utilities().generateSpannableGray(context, "${item.name} ("),
                    Utilities().generateSpannableAccent(context, "${item.count}"),
                    Utilities().generateSpannableGray(context, ")"),
            )
            checkboxFilter.isChecked = item.checked

            // A checked zone draws every part in white, while an unchecked one draws the name and
            // brackets in gray and the count, formatted by numberFormat, in the accent colour.
            if(item.checked) {
                checkboxFilter.text = TextUtils.concat(
                    Utilities().generateSpannableWhite(context, "${item.name} ("),
                    Utilities().generateSpannableWhite(context, Utilities().numberFormat(item.count)),
                    Utilities().generateSpannableWhite(context, ")"),
                )
            }else{
                checkboxFilter.text = TextUtils.concat(
                    Utilities().generateSpannableGray(context, "${item.name} ("),
                    Utilities().generateSpannableAccent(context, Utilities().numberFormat(item.count)),
                    Utilities().generateSpannableGray(context, ")")
                )
            }
        }

        fun setListener(item: ZonesFilter, listener: OnZonesFilterClick){
            // The listener gets both the item and the checkbox. Because CheckBox toggles itself
            // before its click listener runs, the checkbox already shows its new state at that
            // point.
            checkboxFilter.setOnClickListener {
                listener.onZonesFilterClick(item, checkboxFilter)
            }
        }

    }



}
