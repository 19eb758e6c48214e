/*
 * Shows filter options as a list of checkboxes and keeps only the options whose count is above
 * zero. The constructor drops the empty options once. onCreateViewHolder stores the parent's
 * context, and onBindViewHolder passes each kept item with that context to ViewHolder.bind. It
 * then wires the click so the listener gets both the item and its checkbox.
 */
package com.caldatra.Adapters

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox

import androidx.recyclerview.widget.RecyclerView

import com.caldatra.Interfaces.OnSubCategoriesFilterClick
import com.caldatra.Network.SubCategoriesFilter
import com.caldatra.R
import com.caldatra.Utils.Utilities

class SubCategoriesFilterAdapter (_filterList : List<SubCategoriesFilter>,_listener : OnSubCategoriesFilterClick) : RecyclerView.Adapter<SubCategoriesFilterAdapter.ViewHolder>() {

    /**
     * Holds only the filtered copy built in init, so positions and getItemCount refer to it and
     * not to the list that was passed in.
     */
    var filterList : List<SubCategoriesFilter> = arrayListOf()
    lateinit var listener: OnSubCategoriesFilterClick
    lateinit var context : Context

    init {
        //quitando de la lista los valores 0
        var list = arrayListOf<SubCategoriesFilter>()
        for (data in _filterList){
            // Counts of zero or below are dropped and never shown; for example, counts 3, 0 and 5
            // leave two rows.
            if(data.count > 0){
                list.add(data)
            }
        }

        this.filterList = list
        this.listener = _listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var view = LayoutInflater.from(parent.context)
        // Saved here because bind needs a Context. RecyclerView creates a holder before binding
        // it, so this is set before onBindViewHolder reads it.
        context = parent.context
        return ViewHolder( view.inflate(R.layout.item_filter_check, parent, false))
    }

    override fun getItemCount(): Int = filterList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item  = this.filterList[position]

        holder.bind(item,context)

        holder.setListener(item,listener)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view){

        private val checkboxFilter : CheckBox = view.findViewById(R.id.cbFilter)

        fun bind(item: SubCategoriesFilter, context: Context) {
            checkboxFilter.text = TextUtils.concat(Utilities().generateSpannableGray(context,item.description + " ("),Utilities().generateSpannableAccent(context,item.count.toString()),
                    Utilities().generateSpannableGray(context,")"))

            //marcado
            checkboxFilter.isChecked = item.checked
            // Both branches build the label as "description (count)" with the count passed through
            // numberFormat. Checked rows are all white, while unchecked rows are gray with the
            // count in the accent color.
            if(item.checked){
                checkboxFilter.text = TextUtils.concat(Utilities().generateSpannableWhite(context,item.description + " ("),Utilities().generateSpannableWhite(context,Utilities().numberFormat(item.count)),
                        Utilities().generateSpannableWhite(context,")"))
            }else{
                checkboxFilter.text = TextUtils.concat(Utilities().generateSpannableGray(context,item.description + " ("),Utilities().generateSpannableAccent(context,Utilities().numberFormat(item.count)),
                        Utilities().generateSpannableGray(context,")"))
            }
        }

        fun setListener(item: SubCategoriesFilter, listener: OnSubCategoriesFilterClick) {

            // The adapter never changes item.checked itself. The listener gets the item and the
            // checkbox and must update the model so that the next bind shows the new state.
            checkboxFilter.setOnClickListener {
                listener.onSubCategoriesFilterClick(item,checkboxFilter)
            }

        }

    }

}
