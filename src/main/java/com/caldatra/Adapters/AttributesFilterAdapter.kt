/*
 * Lists attribute filters as checkboxes in a RecyclerView, with each label showing the filter's
 * description and item count, and forwards taps to an OnAttributesFilterClick listener. The
 * AttributesFilterAdapter method supplies the initial list and listener and must run before the
 * first bind, since the listener is lateinit. Later, searchFilter swaps in a new list. The context
 * used to build the styled labels is taken from the parent when holders are created.
 */
package com.caldatra.Adapters

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox

import androidx.recyclerview.widget.RecyclerView

import com.caldatra.Interfaces.OnAttributesFilterClick
import com.caldatra.Network.AttributesFilter
import com.caldatra.R
import com.caldatra.Utils.Utilities

class AttributesFilterAdapter() : RecyclerView.Adapter<AttributesFilterAdapter.ViewHolder>() {
    var filterList = mutableListOf<AttributesFilter>()
    lateinit var listener: OnAttributesFilterClick
    lateinit var context: Context

    /**
     * Keeps only filters whose count is above zero, in their original order: counts 3, 0 and 5
     * leave two rows. It builds a new list, so the caller's list is not held.
     */
    fun AttributesFilterAdapter(
        filterList: MutableList<AttributesFilter>,
        listener: OnAttributesFilterClick
    ) {
        val filters = mutableListOf<AttributesFilter>()
        for(filter in filterList) {
            if(filter.count > 0) {
                filters.add(filter)
            }
        }
        this.filterList = filters
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).also { context = parent.context }
                .inflate(
                    R.layout.item_filter_check,
                    parent,
                    false
                )
        )
    }

    override fun getItemCount() = filterList.size

    /**
     * Unlike the initial setup, this takes the list as given, with zero counts included, and keeps
     * the caller's list itself.
     */
    fun searchFilter(filterList: MutableList<AttributesFilter>) {
        this.filterList = filterList
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val filterItem = filterList[position]
        holder.bind(filterItem, context)
        holder.setListener(filterItem, listener)
    }

    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        private val checkboxFilter: CheckBox = view.findViewById(R.id.cbFilter)

        fun bind(item: AttributesFilter, context: Context) {
            checkboxFilter.text = TextUtils.concat(
                Utilities().generateSpannableGray(context,"${item.description} ("),
                Utilities().generateSpannableAccent(context, "${item.count}"),
                Utilities().generateSpannableGray(context,")")
            )
            checkboxFilter.isChecked = item.checked

            // The label shown depends on checked. A checked filter is all white. An unchecked one
            // is gray, with the formatted count in the accent style.
            if(item.checked) {
                checkboxFilter.text = TextUtils.concat(
                    Utilities().generateSpannableWhite(context,"${item.description} ("),
                    Utilities().generateSpannableWhite(context, "${Utilities().numberFormat(item.count)}"),
                    Utilities().generateSpannableWhite(context,")")
                )
            } else {
                checkboxFilter.text = TextUtils.concat(
                    Utilities().generateSpannableGray(context,"${item.description} ("),
                    Utilities().generateSpannableAccent(context, "${Utilities().numberFormat(item.count)}"),
                    Utilities().generateSpannableGray(context,")")
                )
            }
        }

        /**
         * Passes the checkbox along with the item so the listener can read its toggled state.
         * item.checked is not changed here, so a later rebind shows the item's stored value.
         */
        fun setListener(item: AttributesFilter, listener: OnAttributesFilterClick) {
            checkboxFilter.setOnClickListener { view ->
                listener.onAttributesFilterClick(
                    item,
                    checkboxFilter
                )
            }
        }

    }

}
