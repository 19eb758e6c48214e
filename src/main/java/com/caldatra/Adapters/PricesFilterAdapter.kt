/*
 * Shows a list of price filters as check boxes, each labelled with its description and its count,
 * and passes clicks on to a listener. After construction the caller must call the
 * PricesFilterAdapter method to supply the list and listener before any row is bound, because
 * listener is a lateinit field set only there. onCreateViewHolder saves the parent's context.
 * onBindViewHolder then hands that context to each ViewHolder so it can build the coloured label
 * spans.
 */
package com.caldatra.Adapters

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox

import androidx.recyclerview.widget.RecyclerView

import com.caldatra.Interfaces.OnPricesFilterClick
import com.caldatra.Network.PricesFilter
import com.caldatra.R
import com.caldatra.Utils.Utilities

class PricesFilterAdapter() :
    RecyclerView.Adapter<PricesFilterAdapter.ViewHolder>() {

    var filterList: List<PricesFilter> = ArrayList()
    lateinit var listener: OnPricesFilterClick
    lateinit var context: Context

    /**
     * This is an ordinary method, not a constructor. It removes filters with a count of 0 or less,
     * so adapter positions index the reduced list rather than the one passed in.
     */
    fun PricesFilterAdapter(filterList: List<PricesFilter>, listener: OnPricesFilterClick) {
        val nonZeroCountFilters = filterList.filter { it.count > 0 }
        this.filterList = nonZeroCountFilters
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // Saved for onBindViewHolder, which needs it for bind. A holder is always created before
        // it is bound, so the field is set by then.
        context = parent.context
        return ViewHolder(
            layoutInflater.inflate(
                R.layout.item_filter_check,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return filterList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val filterPosition = filterList[position]
        holder.bind(filterPosition, context)
        holder.setListener(filterPosition, listener)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private var checkboxFilter: CheckBox = view.findViewById(R.id.cbFilter)

        fun bind(filterItem: PricesFilter, context: Context) {
            checkboxFilter.text = TextUtils.concat(
                Utilities().generateSpannableGray(context, filterItem.description+" ("),
                Utilities().generateSpannableAccent(context, filterItem.count.toString()),
                Utilities().generateSpannableGray(context, ")")
            )
            checkboxFilter.isChecked = filterItem.checked

            // A checked item uses white spans for the whole label. An unchecked one uses gray text
            // with the count in the accent colour. For example, description "X" with count 12
            // gives gray "X (", the count formatted by numberFormat in accent, then gray ")".
            if (filterItem.checked){
                checkboxFilter.text = TextUtils.concat(
                    Utilities().generateSpannableWhite(context, filterItem.description+" ("),
                    Utilities().generateSpannableWhite(context, Utilities().numberFormat(filterItem.count)),
                    Utilities().generateSpannableWhite(context, ")")
                )
            } else {
                checkboxFilter.text = TextUtils.concat(
                    Utilities().generateSpannableGray(context, filterItem.description+" ("),
                    Utilities().generateSpannableAccent(context, Utilities().numberFormat(filterItem.count)),
                    Utilities().generateSpannableGray(context, ")")
                )
            }

        }

        /**
         * Passes both the bound model and the CheckBox itself. Nothing here updates
         * filterModel.checked, so any change of state is left to the listener.
         */
        fun setListener(filterModel: PricesFilter, listener: OnPricesFilterClick) {
            checkboxFilter.setOnClickListener {
                listener.onPricesFilterClick(filterModel, checkboxFilter)
            }
        }
    }
}
