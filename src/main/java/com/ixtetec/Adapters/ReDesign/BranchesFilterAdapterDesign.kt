/*
 * Lists branch filters as checkbox rows in a RecyclerView, showing each branch's name with its
 * formatted count and passing checkbox clicks to an OnBranchesFilterClick listener. The
 * BranchesFilterAdapterDesign method must be called first to set the filtered list and the
 * lateinit listener. context is taken from the parent in onCreateViewHolder and then used by every
 * bind.
 */
package com.ixtetec.Adapters.ReDesign

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.caldatra.Interfaces.OnBranchesFilterClick
import com.caldatra.Network.BranchesFilter
import com.caldatra.R
import com.caldatra.Utils.Utilities

class BranchesFilterAdapterDesign : RecyclerView.Adapter<BranchesFilterAdapterDesign.ViewHolder>() {

    /**
     * This field is public and writable, so a list assigned to it directly skips the count filter.
     */
    var filterList: List<BranchesFilter> = ArrayList()

    lateinit var listener: OnBranchesFilterClick
    lateinit var context:Context
     /**
      * An ordinary method, not a constructor. Example: counts 3, 0 and 7 keep the first and third
      * filters, and an empty input leaves no rows.
      */
     fun BranchesFilterAdapterDesign(
        filterList: List<BranchesFilter>,
        listener: OnBranchesFilterClick
     ) {
        val filters: MutableList<BranchesFilter> = ArrayList<BranchesFilter>()
        // Only branches with at least one item are shown
        for (filter in filterList) {
            if (filter.count > 0) filters.add(filter)
        }
        this.filterList = filters
        this.listener = listener
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        context = parent.context
        val view: View = layoutInflater.inflate(R.layout.item_filter_brand, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return filterList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, int: Int) {
        var item = filterList[int]
        holder.bind(item, context)
        holder.setListener(item, listener)
    }


    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val cbValue = view.findViewById<View>(R.id.cbValue) as CheckBox
        private val tvValueName = view.findViewById<View>(R.id.tvValueName) as TextView

        fun bind(item: BranchesFilter, context: Context) {


            // The box shows item.checked on every bind; this adapter never writes item.checked, so
            // a click's change survives rebinding only if the listener updates it.
            cbValue.isChecked = item.checked
            val chkValue = item.name + " (" + Utilities().numberFormat(item.count) + ")"
            tvValueName.text = chkValue

            // The tint follows the state just set: blue when checked, gray otherwise.
            if (cbValue.isChecked) {
                cbValue.buttonTintList =
                    context.getColorStateList(R.color.colorBlueSea)
            } else {
                cbValue.buttonTintList =
                    context.getColorStateList(R.color.colorGrayCheckbox)
            }
        }

        fun setListener(item: BranchesFilter, listener: OnBranchesFilterClick) {
            // The listener gets both the item and the CheckBox, which has already toggled its own
            // state when the click fires.
            cbValue.setOnClickListener {
                listener.onBranchesFilterClick(item, cbValue)
            }
        }
    }
}
