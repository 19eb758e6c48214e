/*
 * Lists size filter options as checkbox rows, each showing the size value and its formatted
 * product count. The method named SizesFilterAdapterDesign is a plain method that must run before
 * binding, since listener is lateinit; it drops sizes with no products. onCreateViewHolder
 * captures the context used for checkbox tints. Clicks go to the OnSizesFilterClick listener with
 * the item and its checkbox, and selectOnlyOneSize lets a caller make one value the sole checked
 * size and redraw every row.
 */
package com.ixtetec.Adapters.ReDesign

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.caldatra.Interfaces.OnSizesFilterClick
import com.caldatra.Network.SizesFilter
import com.caldatra.R
import com.caldatra.Utils.Utilities

class SizesFilterAdapterDesign : RecyclerView.Adapter<SizesFilterAdapterDesign.ViewHolder>()
{
    var filterList: List<SizesFilter>  = ArrayList()
    lateinit var listener: OnSizesFilterClick
    lateinit var context: Context
    var isItemDetail    = false

    // Keeps only the sizes with at least one product
    fun SizesFilterAdapterDesign(filterList: List<SizesFilter>, listener: OnSizesFilterClick, isItemDetail: Boolean)
    {
        // A new list is built, so the caller's list is left unchanged and adapter positions index
        // the filtered one.
        val filterListFilter = ArrayList<SizesFilter>()

        for (item in filterList)
        {
            // Zero or negative counts are dropped, e.g. counts 3, 0, 5 leave two rows.
            if (item.count > 0)
                filterListFilter.add(item)
        }

        this.filterList = filterListFilter
        this.listener   = listener
        this.isItemDetail = isItemDetail
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SizesFilterAdapterDesign.ViewHolder
    {
        val layoutInflater  = LayoutInflater.from(parent.context)
        val context         = parent.context
        this.context        = context
        return SizesFilterAdapterDesign.ViewHolder(layoutInflater.inflate(R.layout.item_filter_brand, parent, false))
    }

    override fun getItemCount(): Int
    {
        return filterList.size
    }

    override fun onBindViewHolder(holder: SizesFilterAdapterDesign.ViewHolder, position: Int)
    {
        val filterItem = filterList[position]
        holder.bind(filterItem, context, isItemDetail)
        holder.setListener(filterItem, listener)
    }


    /**
     * Checks every size whose value equals the given one and unchecks the rest, so repeated values
     * all end up checked; notifyDataSetChanged then rebinds all rows so checkboxes and tints
     * follow the model.
     */
    fun selectOnlyOneSize(sizesFilter: SizesFilter) {
        for (item in filterList)
        {
            if (item.value == sizesFilter.value)
                item.checked = true
            else
                item.checked = false
        }

        notifyDataSetChanged()
    }

    class ViewHolder(view: View): RecyclerView.ViewHolder(view)
    {
        private val cbValue         : CheckBox  = view.findViewById(R.id.cbValue)
        private val tvValueName     : TextView  = view.findViewById(R.id.tvValueName)

        fun bind(item: SizesFilter, context: Context, isItemDetail: Boolean)
        {
            // The tint below follows the model's checked flag, which this line has just copied
            // into the checkbox.
            cbValue.isChecked   = item.checked
            tvValueName.text    = item.value + " (${Utilities().numberFormat(item.count)})"

            if (cbValue.isChecked)
                cbValue.buttonTintList = context.getColorStateList( R.color.colorBlueSea)
            else
                cbValue.buttonTintList = context.getColorStateList( R.color.colorGrayCheckbox)

        }

        fun setListener(item: SizesFilter, listener: OnSizesFilterClick)
        {
            // The checkbox itself is passed so the listener can read its new state; the model's
            // checked flag is not updated here.
            cbValue.setOnClickListener {listener.onSizesFilterClick(item, cbValue) }
        }
    }


}
