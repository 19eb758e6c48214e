/*
 * Shows a checkbox list of SpinnerMultiValue entries and sends each tap, with the option number,
 * to an OnSpinnerMultivaluesClick listener. It keeps two lists: items holds everything loaded,
 * while itemsFilter holds what the list shows and can be swapped through setItems. After loading,
 * both lists hold the same element objects, so a selected flag changed through one is seen through
 * the other. getItemsSelected reads items, while onSelected toggles through itemsFilter. The
 * loader method must run before binding because it sets the lateinit listener.
 */
package com.caldatra.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixtetec.Interfaces.OnSpinnerMultivaluesClick
import com.caldatra.Network.SpinnerMultiValue
import com.caldatra.R

// Adapter for the list of spinner multivalues generic
class SpinnerMultivaluesAdapter : RecyclerView.Adapter<SpinnerMultivaluesAdapter.ViewHolder>() {

    // full list of elements
    private var items : MutableList<SpinnerMultiValue> = mutableListOf()

    // rest of the variables
    private lateinit var listener : OnSpinnerMultivaluesClick
    private var option = 0
    private var itemsFilter : MutableList<SpinnerMultiValue> = mutableListOf()

    // method fired for load the data on the adapter
    fun SpinnerMultivaluesAdapter(items: MutableList<SpinnerMultiValue>, listener:OnSpinnerMultivaluesClick, option: Int){
        // Adds the same element references to both lists, so calling this again appends to what is
        // already there rather than replacing it.
        this.items.addAll(items)
        itemsFilter.addAll(items)
        this.listener = listener
        this.option = option
    }

    // inflate correspondent layout
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_spinner_multivalues, parent, false)
        return ViewHolder(view)
    }

    // assign data to corresponding holder
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = itemsFilter[position]
        holder.bind(item)
        // The option value is passed through unchanged to every click callback.
        holder.setListener(listener, item, option)
    }

    // return total of views
    override fun getItemCount(): Int {
        return itemsFilter.size
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val cbItem : CheckBox? = view.findViewById(R.id.cbItem)
        private val tvItemName: TextView? = view.findViewById(R.id.tvItemName)

        // bind data to view
        fun bind(item: SpinnerMultiValue){
            cbItem?.isChecked = item.selected
            tvItemName?.text = item.name
        }

        // set click listener to corresponding view
        fun setListener(listener: OnSpinnerMultivaluesClick, item: SpinnerMultiValue, option: Int){
            cbItem?.setOnClickListener {
                listener.onSpinnerMultivaluesClick(item, option)
            }
        }

    }

    // return the filtered elements
    fun getItems(): MutableList<SpinnerMultiValue>{
        return itemsFilter
    }

    // return elements selected
    fun getItemsSelected(): MutableList<SpinnerMultiValue>{
        val returnList = mutableListOf<SpinnerMultiValue>()
        for (item in items){
            if (item.selected){
                returnList.add(item)
            }
        }
        return returnList
    }

    // set the filtered elements
    fun setItems(items : MutableList<SpinnerMultiValue>) {
        // The given list is used as it is, not copied, and items is left untouched.
        itemsFilter = items
        notifyDataSetChanged()
    }

    // set the select
    fun isSelected(itemsSelected: MutableList<SpinnerMultiValue>) {
        // Matches by id, not identity, so entries from another list still count; for ids 1, 2, 3
        // and a selection holding id 2, only 2 ends up selected. Both lists are walked because
        // after setItems, itemsFilter may hold elements that are not in items.
        for (item in items) {
            item.selected = false
            for (itemSel in itemsSelected){
                if (item.id == itemSel.id) {
                    item.selected = true
                    break
                }
            }
        }
        for (item in itemsFilter) {
            item.selected = false
            for (itemSel in itemsSelected){
                if (item.id == itemSel.id) {
                    item.selected = true
                    break
                }
            }
        }
        notifyDataSetChanged()
    }

    // assigned selection to corresponding elements
    fun onSelected(item: SpinnerMultiValue) {
        var index = 0
        val size = itemsFilter.size
        if (size > 0) {
            // Toggles only the first entry whose id matches; for shown ids 3, 5, 9 and an item
            // with id 5, index 1 flips. An empty list or a missing id changes nothing, but the
            // list still redraws.
            while (true){
                if (itemsFilter[index].id == item.id) {
                    itemsFilter[index].selected = !itemsFilter[index].selected
                    break
                }
                index++
                if (index >= size) break
            }
        }
        notifyDataSetChanged()
    }
}
