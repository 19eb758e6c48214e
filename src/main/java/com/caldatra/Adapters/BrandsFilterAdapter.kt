/*
 * Shows brand filter options as checkboxes labelled with the brand name and its product count, and
 * reports taps to an OnBrandsFilterClick. BrandsFilterAdapter(list, listener) must run before the
 * list is bound, since it sets the lateinit listener. The context is captured in
 * onCreateViewHolder and handed to each bind, and searchFilter later swaps in a new list and
 * redraws every row.
 */
package com.caldatra.Adapters

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.caldatra.Interfaces.OnBrandsFilterClick
import com.caldatra.Network.BrandsFilter
import com.caldatra.R
import com.caldatra.Utils.Utilities

class BrandsFilterAdapter : RecyclerView.Adapter<BrandsFilterAdapter.ViewHolder>() {

    var filterList: List<BrandsFilter> = ArrayList()
    lateinit var listener: OnBrandsFilterClick
    lateinit var context: Context

    /**
     * Acts as the initializer: it keeps only entries whose count is above zero, so counts 3, 0, 5
     * yield two rows, and it stores the listener that onBindViewHolder needs.
     */
    fun BrandsFilterAdapter(filterList: List<BrandsFilter>, listener: OnBrandsFilterClick) {
        // Only brands that have at least one product are shown
        val list = mutableListOf<BrandsFilter>()
        for (filter in filterList) {
            if (filter.count > 0) list.add(filter)
        }
        this.filterList = list
        this.listener = listener
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val cbFilter = view.findViewById<View>(R.id.cbFilter) as CheckBox

        fun bind(item: BrandsFilter, context: Context) {
                cbFilter.text = TextUtils.concat(
                    Utilities().generateSpannableGray(context, "${item.name} ("),
                    Utilities().generateSpannableAccent(context, item.count.toString()),
                    Utilities().generateSpannableGray(context, ")")
                )
                cbFilter.isChecked = item.checked
                // Label colours follow the checked state: a checked row is all white, while an
                // unchecked one shows the name and brackets in gray with the count in the accent
                // colour.
                if (item.checked) {
                    cbFilter.text = TextUtils.concat(
                        Utilities().generateSpannableWhite(context, "${item.name} ("),
                        Utilities().generateSpannableWhite(context, Utilities().numberFormat(item.count)),
                        Utilities().generateSpannableWhite(context, ")")
                    )
                } else {
                    cbFilter.text = TextUtils.concat(
                        Utilities().generateSpannableGray(context, "${item.name} ("),
                        Utilities().generateSpannableAccent(context, Utilities().numberFormat(item.count)),
                        Utilities().generateSpannableGray(context, ")")
                    )
                }
        }

        fun setListener(item: BrandsFilter, listener: OnBrandsFilterClick) {
            // The item and the checkbox are passed on a tap, but this adapter never changes
            // item.checked itself, so the listener must update it for the state to survive
            // rebinding.
            cbFilter.setOnClickListener {
                listener.onBrandsFilterClick(item, cbFilter)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Stored for onBindViewHolder, which needs it to build the coloured label spans.
        context = parent.context
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_filter_check, parent, false))
    }

    override fun getItemCount() = filterList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val response = filterList[position]
        holder.bind(response, context)
        holder.setListener(response, listener)
    }

    /**
     * The new list is used as passed, without the zero-count filter applied in
     * BrandsFilterAdapter.
     */
    fun searchFilter(filterList: List<BrandsFilter>) {
        this.filterList = filterList
        notifyDataSetChanged()
    }
}
