/*
 * Presents gender filter options as checkboxes labelled with a description and a result count. The
 * GendersFilterAdapter method keeps only options with a positive count and stores the listener.
 * Each bind colors the label by checked state, and clicks are passed back with the CheckBox so the
 * listener can read its new state.
 */
package com.caldatra.Adapters

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox

import androidx.recyclerview.widget.RecyclerView

import com.caldatra.Interfaces.OnGendersFilterClick
import com.caldatra.Network.GendersFilter
import com.caldatra.R
import com.caldatra.Utils.Utilities

class GendersFilterAdapter : RecyclerView.Adapter<GendersFilterAdapter.ViewHolder>() {
    var filterList: MutableList<GendersFilter> = mutableListOf()
    lateinit var listener: OnGendersFilterClick
    lateinit var context: Context

    fun GendersFilterAdapter(
        filterList: MutableList<GendersFilter>,
        listener: OnGendersFilterClick
    ) {
        // filter builds a new list, so options with count 0 are hidden and later changes to the
        // caller's list are not seen here.
        val gendersFilter = filterList.filter {
            it.count > 0
        } as MutableList<GendersFilter>

        this.filterList = gendersFilter
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        context = parent.context
        val view = inflater.inflate(R.layout.item_filter_check, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = filterList.count()

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = filterList[position]
        holder.bind(item, context)
        holder.setListener(item, listener)
    }

    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        private val checkboxFilter: CheckBox = view.findViewById(R.id.cbFilter)

        fun bind(item: GendersFilter, context: Context) {
            checkboxFilter.text = TextUtils.concat(
                Utilities().generateSpannableGray(context,"${item.description} ("),
                Utilities().generateSpannableAccent(context, "${item.count}"),
                Utilities().generateSpannableGray(context,")")
            )

            // Set from the item on every bind, since a recycled row would otherwise keep the
            // previous item's check state.
            checkboxFilter.isChecked = item.checked

            // Checked rows render the whole label in white; unchecked rows use gray text with the
            // count in the accent color, formatted by numberFormat.
            if (item.checked) {
                checkboxFilter.text = TextUtils.concat(
                    Utilities().generateSpannableWhite(context,"${item.description} ("),
                    Utilities().generateSpannableWhite(context, Utilities().numberFormat(item.count)),
                    Utilities().generateSpannableWhite(context,")")
                )
            } else {
                checkboxFilter.text = TextUtils.concat(
                    Utilities().generateSpannableGray(context,"${item.description} ("),
                    Utilities().generateSpannableAccent(context, Utilities().numberFormat(item.count)),
                    Utilities().generateSpannableGray(context,")")
                )
            }
        }

        fun setListener(
            item: GendersFilter,
            listener: OnGendersFilterClick
        ) {
            // The CheckBox toggles itself before this listener runs; item.checked is not changed
            // here, so the next bind shows whatever state the listener leaves in the item.
            checkboxFilter.setOnClickListener {
                listener.onGendersFilterClick(item, checkboxFilter)
            }
        }
    }
}
