/*
 * Shows a list of stores with their name, distance and a selection checkbox, and keeps at most one
 * store selected at a time. The data method stores the list, location and listener.
 * onBindViewHolder gives each row its store and the listener. A checkbox tap is reported to the
 * listener, which can then call selectStore to flip the flags and redraw every row.
 */
package com.ixtetec.Adapters.ReDesign

import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixtetec.Interfaces.ReDesign.StoreCollectSelected
import com.caldatra.Network.ZonesStores
import com.caldatra.R
import java.math.RoundingMode
import java.text.DecimalFormat

class StoreCollectAdapter : RecyclerView.Adapter<StoreCollectAdapter.ViewHolder>() {

    /**
     * Holds the caller's list itself, not a copy, so the flag changes made in selectStore are
     * visible through the caller's reference too.
     */
    var storesList: MutableList<ZonesStores> = mutableListOf()
    lateinit var userLocation: Location
    lateinit var listener: StoreCollectSelected

    // Sets the adapter's data; called on an already created instance
    fun StoreCollectAdapter(
        storesList: MutableList<ZonesStores>,
        userLocation: Location,
        listener: StoreCollectSelected
    ) {
        this.storesList = storesList
        this.userLocation = userLocation
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.item_store_collect, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = storesList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = storesList[position]
        holder.bind(item, userLocation)
        holder.setListener(item, listener)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val tvStoreName = view.findViewById(R.id.tvStoreName) as TextView
        val tvStoreDistance = view.findViewById(R.id.tvStoreDistance) as TextView
        val checkStoreSelected = view.findViewById(R.id.checkStoreSelected) as CheckBox


        fun bind(item: ZonesStores, userLocation: Location) {
            tvStoreName.text = item.name
            // CEILING rounds up to two decimals and "#" drops trailing zeros, so 2.341 shows as
            // "2.35 Km" and 3.0 shows as "3 Km".
            val df = DecimalFormat("#.##")
            df.roundingMode = RoundingMode.CEILING
            val resultDistance = df.format(item.storeDistance)
            tvStoreDistance.text = "${resultDistance} Km"
            checkStoreSelected.isChecked = item.selected
        }

        fun setListener(item: ZonesStores, listener: StoreCollectSelected) {
            // Only reports the tap. The row's checked state is set again from item.selected on the
            // next bind.
            checkStoreSelected.setOnClickListener { listener.storeCollectSelected(item) }
        }
    }

    fun selectStore (store: ZonesStores) {
        // Read before the loop because the loop clears every flag, including this store's own flag
        // when it is in the list. Tapping the selected store leaves none selected, and tapping
        // another store selects it alone. Every item sharing the store's code gets the new value.
        val newSelected = !store.selected

        for (item in storesList) {
            item.selected = false
            if (item.code == store.code) {
                item.selected = newSelected
            }
        }
        notifyDataSetChanged()
    }
}
