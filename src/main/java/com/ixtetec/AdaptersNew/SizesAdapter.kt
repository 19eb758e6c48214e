/*
 * Shows sizes as checkboxes in two modes chosen at setup: a filter mode that lists each size with
 * its item count, and an item-detail mode that lists every size. In filter mode, setup drops sizes
 * with a zero count, and bind colors the label by checked state. In detail mode, zero-count sizes
 * are disabled with a different background, and spaces in the label become line breaks. Clicks
 * hand the size and its checkbox to the listener, and selectOnlyOneSize updates the checked flags
 * and redraws.
 */
package com.ixtetec.AdaptersNew

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.caldatra.Interfaces.OnSizesFilterClick
import com.caldatra.Network.SizesFilter
import com.caldatra.R
import com.caldatra.Utils.Utilities

class SizesAdapter : RecyclerView.Adapter<SizesAdapter.ViewHolder>()  {

    var filterList : List<SizesFilter> = ArrayList()
    /**
     * Lateinit: SizesAdapter(...) must be called before binding, since onBindViewHolder reads
     * this.
     */
    lateinit var listener : OnSizesFilterClick
    lateinit var context: Context
    var isItemDetail = false

    /**
     * Acts as the setup call, not a constructor. In detail mode the caller's list is kept as
     * given; otherwise a new list keeps only sizes with count > 0, so {S:3, M:0} shows only S.
     */
    fun SizesAdapter(filterList : List<SizesFilter>, listener: OnSizesFilterClick, isItemDetail: Boolean) {
        val filterListTemp : MutableList<SizesFilter> = ArrayList()

        if (isItemDetail) {
            this.filterList = filterList
        }else{
            for (filter in filterList){
                if (filter.count > 0) { filterListTemp.add(filter) }
            }
            this.filterList = filterListTemp
        }

        this.listener = listener
        this.isItemDetail = isItemDetail
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SizesAdapter.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_size_product, parent, false)
        this.context = parent.context

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return filterList.size
    }

    override fun onBindViewHolder(holder: SizesAdapter.ViewHolder, position: Int) {
        val categories = filterList[position]
        holder.bind(categories, context, isItemDetail)
        holder.setListener(categories, listener)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view){
        private val checkboxFilter: CheckBox = view.findViewById(R.id.cbFilter)

        fun bind(item: SizesFilter, context: Context, isItemDetail: Boolean) {
            // Detail mode turns a value such as "EU 40" into two lines, "EU" over "40".
            if (isItemDetail) {
                val text = item.value.replace(" ","\n")
                checkboxFilter.text = item.value
                checkboxFilter.text = text

                // A zero count disables the checkbox, so it cannot be clicked, and gives it the
                // invalid background; any other count restores the normal look.
                if (item.count == 0) {
                    checkboxFilter.isEnabled = false
                    checkboxFilter.setBackgroundResource(R.drawable.checkbox_filter_invalidate)
                } else {
                    checkboxFilter.isEnabled = true
                    checkboxFilter.setBackgroundResource(R.drawable.checkbox_filter_design)
                }
            } else {
                checkboxFilter.text = TextUtils.concat(Utilities().generateSpannableGray(context, item.value), Utilities().generateSpannableGray(context, "\n("), Utilities().generateSpannableSecondaryBold(context,item.count.toString()), Utilities().generateSpannableGray(context, ")"))
            }

            // Checked state comes from the data object on every bind, so recycled rows always show
            // the model's state.
            checkboxFilter.isChecked = item.checked

            if (!isItemDetail) {
                // In filter mode a checked size gets an all-white label, and an unchecked one gets
                // a gray label with the count in the secondary bold style, e.g. "M\n(4)".
                when (item.checked) {
                    true ->checkboxFilter.text = TextUtils.concat(Utilities().generateSpannableWhite(context, item.value), Utilities().generateSpannableWhite(context, "\n("), Utilities().generateSpannableWhite(context,item.count.toString()), Utilities().generateSpannableWhite(context, ")"))
                    else -> checkboxFilter.text = TextUtils.concat(Utilities().generateSpannableGray(context, item.value), Utilities().generateSpannableGray(context, "\n("), Utilities().generateSpannableSecondaryBold(context,item.count.toString()), Utilities().generateSpannableGray(context, ")"))
                }
            } else {
                when (item.checked) {
                    true -> {

                    }
                    else -> {}
                }
            }

        }

        /**
         * The listener receives the checkbox too, so it can read the checked state the click just
         * toggled.
         */
        fun setListener(item: SizesFilter, listener: OnSizesFilterClick) {
            checkboxFilter.setOnClickListener {
                listener.onSizesFilterClick(item, checkboxFilter)
            }
        }
    }

    /**
     * Compares by value, so every entry whose value matches becomes checked and all others
     * unchecked; the whole list is then redrawn.
     */
    fun selectOnlyOneSize(sizesFilter: SizesFilter) {
        for (filter in filterList){
            when (filter.value == sizesFilter.value){
                true -> filter.checked = true
                else -> filter.checked = false
            }
        }
        notifyDataSetChanged()
    }

}
