/*
 * Shows a list of stores with the stock each holds of an item and its distance. The method named
 * StockListAdapter is a plain method that must run before binding, since userLocation is lateinit
 * and read in onBindViewHolder. Each bind formats the stock string and item.storeDistance into a
 * row.
 */
package com.ixtetec.Adapters.ReDesign

import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.caldatra.Clases.StoreItemStock
import com.caldatra.R

import java.math.RoundingMode
import java.text.DecimalFormat

class StockListAdapter : RecyclerView.Adapter<StockListAdapter.ViewHolder>()
{
    var storesList: List<StoreItemStock> = ArrayList()
    lateinit var userLocation: Location

    // Sets the stores to show and the user's location
    fun StockListAdapter(storesList: List<StoreItemStock>, userLocation: Location) {
        this.storesList = storesList
        this.userLocation = userLocation
    }

    class ViewHolder(view: View): RecyclerView.ViewHolder(view)
    {
        val tvStoreName         : TextView  = view.findViewById(R.id.tvStoreName)
        val tvStoreDistance     : TextView  = view.findViewById(R.id.tvStoreDistance)
        val tvStock             : TextView  = view.findViewById(R.id.tvStock)

        fun bind(item: StoreItemStock, userLocation: Location)
        {
            tvStoreName.text = item.storeName

            // Only the integer part of the stock is shown
            val stock = item.stock.split(".")
            // A stock string without a dot is shown whole, e.g. "12.0" shows "12" and "7" shows
            // "7".
            tvStock.text = stock[0]

            // Up to two decimals, rounded up and without trailing zeros, e.g. 3.141 gives "3.15
            // KM" and 2.0 gives "2 KM"; the decimal separator follows the default locale.
            val df = DecimalFormat("#.##")
            df.roundingMode = RoundingMode.CEILING
            val distance = df.format(item.storeDistance).toString()
            tvStoreDistance.text = "$distance KM"
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder
    {
        val layoutInflater = LayoutInflater.from(parent.context)
        val v = layoutInflater.inflate(R.layout.item_stock_list, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int
    {
        return storesList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int)
    {
       holder.bind(storesList[position], userLocation)
    }


}
