/*
 * Lists gender filter options as checkbox rows, each labelled with the description and the count
 * in parentheses. The setup method keeps only entries with a positive count and stores the
 * listener. That listener is late-initialized, so the setup method must run before binding. Each
 * row sends checkbox taps to the listener with the item and its checkbox.
 */
package com.ixtetec.Adapters.ReDesign

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caldatra.Interfaces.OnGendersFilterClick
import com.caldatra.Network.GendersFilter
import com.caldatra.R
import com.caldatra.Utils.Utilities

class GendersFilterDesignAdapter : RecyclerView.Adapter<GendersFilterDesignAdapter.ViewHolder>() {
    var filterList : MutableList<GendersFilter> = ArrayList()
    lateinit var listener: OnGendersFilterClick
    lateinit var context: Context

    /**
     * This is an ordinary method, not a constructor; it does not notify the adapter, so rows
     * already shown are not redrawn.
     */
    fun GendersFilterDesignAdapter(filterList: List<GendersFilter>, listener: OnGendersFilterClick){
        // Only genders that have matching products are shown
        val newList = ArrayList<GendersFilter>()
        for(filter in filterList){
            // Zero or negative counts are dropped: counts 2, 0 and 1 leave the first and third
            // entries.
            if(filter.count > 0){
                newList.add(filter)
            }
        }
        this.filterList = newList
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Saved for the tint lookup in bind; a holder is always created before it is bound.
        context = parent.context
        return ViewHolder(inflater.inflate(R.layout.item_category_filter, parent, false))
    }

    override fun getItemCount(): Int = filterList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = filterList.get(position)

        holder.bind(item, context)
        holder.setListener(item, listener)
    }

    class ViewHolder(view: View): RecyclerView.ViewHolder(view){
        private val cbValue = view.findViewById(R.id.cbValue) as CheckBox
        private val tvValueName = view.findViewById(R.id.tvValueName) as TextView

        fun bind(item: GendersFilter, context: Context){
            cbValue.isChecked = item.checked
            val description = item.description + " ("+ Utilities().numberFormat(item.count) + ")"
            tvValueName.text = description

            // Checked rows get blue and others gray; both branches set the tint so a recycled row
            // drops the old colour.
            if(cbValue.isChecked){
                cbValue.buttonTintList = context.getColorStateList(R.color.colorBlueSea)
            }else{
                cbValue.buttonTintList = context.getColorStateList(R.color.colorGrayCheckbox)
            }
        }

        fun setListener(item: GendersFilter, listener: OnGendersFilterClick){
            cbValue.setOnClickListener { listener.onGendersFilterClick(item,cbValue) }
        }
    }
}
