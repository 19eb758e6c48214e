/*
 * Shows size filters as a list of checkboxes and reports each tap to an OnSizesFilterClick
 * listener. The SizesFilterAdapter method must be called before the list is bound, because it sets
 * the lateinit listener and loads filterList. The context is captured in onCreateViewHolder and
 * reused by every later bind. ViewHolder.bind styles each checkbox with spannables from Utilities
 * in one of two looks, chosen by isItemDetail. selectOnlyOneSize rewrites the checked flags across
 * the whole list and then redraws it.
 */
package com.caldatra.Adapters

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

// Adapter for the list of filters sizes
class SizesFilterAdapter : RecyclerView.Adapter<SizesFilterAdapter.ViewHolder>() {

    // filter list
    var filterList : MutableList<SizesFilter> = mutableListOf()

    // rest of the variables
    lateinit var listener : OnSizesFilterClick
    var isItemDetail = false
    lateinit var context: Context

    // method fired for load the data on the adapter
    fun SizesFilterAdapter(filterList: MutableList<SizesFilter>, listener: OnSizesFilterClick, isItemDetail : Boolean){
        // Keeps only filters with a positive count, so a size with count 0 or below never reaches
        // the list; for counts 2, 0, 5 the list holds two entries.
        val tempList : MutableList<SizesFilter> = mutableListOf()
        for (item in filterList){
            if (item.count > 0) {
                tempList.add(item)
            }
        }
        this.filterList = tempList
        this.listener = listener
        this.isItemDetail = isItemDetail
    }

    // inflate correspondent layout
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Stored here because bind needs a Context and onBindViewHolder has none of its own; a
        // holder is always created before it is bound, so this is set by then.
        context = parent.context
        val view = inflater.inflate(R.layout.item_filter_check, parent, false)
        return ViewHolder(view)
    }

    // assign data to corresponding holder
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val filter = filterList[position]
        holder.bind(filter, context, isItemDetail)
        holder.setListener(filter, listener)
    }

    // return total of views
    override fun getItemCount(): Int {
        return filterList.size
    }

    class ViewHolder (view: View): RecyclerView.ViewHolder(view) {
        private val checkboxFilter = view.findViewById<View>(R.id.cbFilter) as CheckBox

        // bind data to view
        fun bind (item: SizesFilter, context: Context, isItemDetail: Boolean){
            // Detail mode shows just the size value, while the list mode adds the count on a
            // second line, so value 7 with count 12 reads 7 then (12).
            if (isItemDetail){
                checkboxFilter.text = item.value.toString()
                if (item.count == 0){
                    checkboxFilter.isEnabled = false
                    checkboxFilter.setBackgroundResource(R.drawable.checkbox_filter_invalidate)
                }
            }else {
                checkboxFilter.text = TextUtils.concat(Utilities().generateSpannableGray(context, item.value),
                                                        Utilities().generateSpannableGray(context, "\n("),
                                                        Utilities().generateSpannableSecondaryBold(context, item.count.toString()),
                                                        Utilities().generateSpannableGray(context, ")"))
            }
            // Checked state and text colour are set on every bind because a recycled holder keeps
            // whatever the previous item left on it.
            checkboxFilter.isChecked = item.checked
            if (!isItemDetail) {
                // A checked filter turns all of its text white; an unchecked one keeps grey text
                // with the count in the bold secondary style.
                if (item.checked){
                    checkboxFilter.text = TextUtils.concat(Utilities().generateSpannableWhite(context, item.value),
                                                            Utilities().generateSpannableWhite(context, "\n("),
                                                            Utilities().generateSpannableWhite(context, item.count.toString()),
                                                            Utilities().generateSpannableWhite(context, ")"))
                }else{
                    checkboxFilter.text = TextUtils.concat(Utilities().generateSpannableGray(context, item.value),
                            Utilities().generateSpannableGray(context, "\n("),
                            Utilities().generateSpannableSecondaryBold(context, item.count.toString()),
                            Utilities().generateSpannableGray(context, ")"))
                }
            } else {
                if (item.checked){
                    checkboxFilter.text = TextUtils.concat(Utilities().generateSpannableWhite(context, item.value))
                } else {
                    checkboxFilter.text = TextUtils.concat(Utilities().generateSpannableGray(context, item.value))
                }
            }
        }

        // set click listener to corresponding view
        fun setListener(item: SizesFilter, listener: OnSizesFilterClick ){
            // Each bind replaces the earlier click listener, so a recycled checkbox always reports
            // the item it now shows, passed together with the checkbox itself.
            checkboxFilter.setOnClickListener {
                listener.onSizesFilterClick(item, checkboxFilter)
            }
        }
    }

    // just select 1 size
    fun selectOnlyOneSize(sizesFilter: SizesFilter) {
        // Compares by value, not identity: selecting value 8 from 7, 8, 9 leaves only 8 checked,
        // and every entry sharing that value would be checked too.
        for (filter in filterList){
            filter.checked = filter.value == sizesFilter.value
        }
        notifyDataSetChanged()
    }
}
