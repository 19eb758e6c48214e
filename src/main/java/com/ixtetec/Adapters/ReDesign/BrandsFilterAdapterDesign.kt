/*
 * Lists brand filter options as checkbox rows, each labelled with the name and the count in
 * parentheses. The setup method keeps brands with a positive count and stores the listener. That
 * listener is late-initialized, so the setup method must run before any row binds. searchFilter
 * swaps the list and redraws, and each row forwards checkbox taps with the item and the checkbox.
 */
package com.ixtetec.Adapters.ReDesign

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caldatra.Interfaces.OnBrandsFilterClick
import com.caldatra.Network.BrandsFilter
import com.caldatra.R
import com.caldatra.Utils.Utilities

class BrandsFilterAdapterDesign : RecyclerView.Adapter<BrandsFilterAdapterDesign.ViewHolder>() {
    var filterList: MutableList<BrandsFilter> = ArrayList()
    lateinit var listener: OnBrandsFilterClick
    lateinit var context: Context

    /**
     * This is an ordinary method, not a constructor, and it does not notify the adapter, so rows
     * already on screen are not redrawn by it.
     */
    fun BrandsFilterAdapterDesign(filterList: List<BrandsFilter>, listener: OnBrandsFilterClick){
        // Only brands that have matching products are shown
        val newList = ArrayList<BrandsFilter>()
        for(filter in filterList){
            // Counts of zero or less are dropped: for counts 3, 0 and 5, only the first and third
            // brands stay.
            if(filter.count > 0){
                newList.add(filter)
            }
        }

        this.filterList = newList
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Saved for the tint colours in bind; RecyclerView creates a holder before binding it, so
        // the field is set in time.
        context = parent.context
        return ViewHolder(inflater.inflate(R.layout.item_filter_brand, parent, false))
    }

    override fun getItemCount(): Int  = filterList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = filterList.get(position)

        holder.bind(item, context, position, filterList.size)
        holder.setListener(item, listener)
    }

    /**
     * Takes the list as given, without the positive-count filter, and redraws every row.
     */
    fun searchFilter(filterList : MutableList<BrandsFilter>){
        this.filterList = filterList
        notifyDataSetChanged()
    }

    class ViewHolder(view: View): RecyclerView.ViewHolder(view){
        private val cbValue = view.findViewById(R.id.cbValue) as CheckBox
        private val tvValueName = view.findViewById(R.id.tvValueName) as TextView
        private val headerFilter = view.findViewById(R.id.headerFilter) as LinearLayout

        fun bind(item: BrandsFilter, context: Context, position: Int, size: Int){
            val title = item.name + " ("+ Utilities().numberFormat(item.count)+")"
            tvValueName.text = title
            cbValue.isChecked = item.checked

            // Both branches set a tint, so a recycled row never keeps the previous item's colour.
            if(cbValue.isChecked){
                cbValue.buttonTintList = context.getColorStateList(R.color.colorBlueSea)
            }else{
                cbValue.buttonTintList = context.getColorStateList(R.color.colorGrayCheckbox)
            }
        }

        fun setListener(item: BrandsFilter, listener: OnBrandsFilterClick){
            cbValue.setOnClickListener { listener.onBrandsFilterClick(item,cbValue) }
        }
    }
}
