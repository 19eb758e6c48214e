package com.caldatra.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixtetec.Interfaces.OnSpinnerMultivaluesClick
import com.caldatra.Network.SpinnerMultiValue
import com.caldatra.R

// Adapter for the main list of the spinner multivalues
class SpinnerMultivaluesMainAdapter : RecyclerView.Adapter<SpinnerMultivaluesMainAdapter.ViewHolder>() {

    // filters list
    private var items : MutableList<SpinnerMultiValue> = mutableListOf()

    // rest of variables
    private lateinit var listener : OnSpinnerMultivaluesClick
    /**
     * Passed back unchanged to the listener so the caller can tell which spinner fired.
     */
    private var option = 0

    // method fired for load the data on the adapter
    fun SpinnerMultivaluesMainAdapter(items: MutableList<SpinnerMultiValue>, listener:OnSpinnerMultivaluesClick, option: Int){
        // Keeps the caller's list reference, not a copy, so deleteItem and outside changes affect
        // the same list.
        this.items = items
        this.listener = listener
        this.option = option
    }

    // inflate correspondent layout
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_spinner_main_multivalues, parent, false)
        return ViewHolder(view)
    }

    // assign data to corresponding holder
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item)
        holder.setListener(listener, item, option)
    }

    // return total of views
    override fun getItemCount(): Int {
        return items.size
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Nullable, so a layout without this id does not crash binding.
         */
        private val imgItemDelete : ImageView? = view.findViewById(R.id.imgItemDelete)
        private val tvItemName: TextView? = view.findViewById(R.id.tvItemName)

        // bind data to view
        fun bind(item: SpinnerMultiValue){
            tvItemName?.text = item.name
        }

        // set click listener to corresponding view
        fun setListener(listener: OnSpinnerMultivaluesClick, item: SpinnerMultiValue, option: Int){
            // Only notifies the listener; nothing is removed here.
            imgItemDelete?.setOnClickListener {
                listener.onSpinnerMultivaluesClick(item, option)
            }
        }
    }

    // return all elements
    fun getItems(): MutableList<SpinnerMultiValue>{
        return items
    }

    // delete element
    fun deleteItem(item: SpinnerMultiValue) {
        // Removes the first entry equal to item; with no match the list stays as it was.
        items.remove(item)
        notifyDataSetChanged()
    }

    // set elements
    fun setItems(items : MutableList<SpinnerMultiValue>) {
        this.items = items
        notifyDataSetChanged()
    }
}
