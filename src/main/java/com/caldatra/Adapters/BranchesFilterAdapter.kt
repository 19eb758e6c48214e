/*
 * Lists branch filters as checkboxes whose labels show each branch's name and result count, and
 * drops branches with no results. Setup goes through the BranchesFilterAdapter method, which must
 * run before binding because it sets the lateinit listener. Each bind sets the checkbox state and
 * label colors from the item's checked flag. Clicks are forwarded, with the item and its checkbox,
 * to the listener, which handles any change of state.
 */
package com.caldatra.Adapters

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox

import androidx.recyclerview.widget.RecyclerView

import com.caldatra.Interfaces.OnBranchesFilterClick
import com.caldatra.Network.BranchesFilter
import com.caldatra.R
import com.caldatra.Utils.Utilities

class BranchesFilterAdapter :
    RecyclerView.Adapter<BranchesFilterAdapter.ViewHolder>() {

    var filterList = listOf<BranchesFilter>()
    lateinit var listener: OnBranchesFilterClick
    lateinit var context : Context

    fun BranchesFilterAdapter(filterList : List<BranchesFilter>, listener: OnBranchesFilterClick){
        // Copies only entries with a count above zero into a new list, so the caller's list is
        // left untouched and empty branches never appear. Example: counts 5, 0 and 3 give two
        // rows.
        val tempList = mutableListOf<BranchesFilter>()
        for(item in filterList){
            if(item.count > 0){
                tempList.add(item)
            }
        }

        this.filterList = tempList
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder { //Aqui se define el layout que se va a usar en cada item
        val layoutInflater = LayoutInflater.from(parent.context)
        this.context = parent.context
        return ViewHolder(layoutInflater.inflate(R.layout.item_filter_check, parent, false))
    }

    override fun getItemCount() = filterList.size //Numero de elementos del viewholder

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(filterList[position], context)
        holder.setListener(filterList[position], listener)
    }


    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val checkboxFilter = view.findViewById<View>(R.id.cbFilter) as CheckBox

        fun bind(item: BranchesFilter, context: Context) {

            checkboxFilter.text = TextUtils.concat(Utilities().generateSpannableGray(context,"${item.name} ("), Utilities().generateSpannableAccent(context,"${item.count}"), Utilities().generateSpannableGray(context,")"))
            // Rows are recycled, so the checked state and the label styling are reset from the
            // item on every bind instead of carrying over from a previous row.
            checkboxFilter.isChecked = item.checked

            // Checked rows use white for the whole label. Unchecked rows show the name and
            // brackets in gray, with only the formatted count in the accent color.
            if(item.checked) checkboxFilter.text = TextUtils.concat(Utilities().generateSpannableWhite(context,"${item.name} ("), Utilities().generateSpannableWhite(context,Utilities().numberFormat(item.count)), Utilities().generateSpannableWhite(context,")"))
            else checkboxFilter.text = TextUtils.concat(Utilities().generateSpannableGray(context,"${item.name} ("), Utilities().generateSpannableAccent(context,Utilities().numberFormat(item.count)), Utilities().generateSpannableGray(context,")"))

        }

        fun setListener(item : BranchesFilter, listener: OnBranchesFilterClick){
            // The checkbox itself is passed along so the listener can read or change its state.
            // This adapter never writes item.checked.
            checkboxFilter.setOnClickListener{
                listener.onBranchesFilterClick(item, checkboxFilter)
            }
        }



    }


}
