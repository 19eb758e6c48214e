/*
 * Shows the currently applied filters as removable chips in a RecyclerView. The owner calls the
 * SelectedFilterAdapterDesing method with the list, a listener and a brand name before any row is
 * bound. Each row takes its label from the field that matches the filter's type string, then
 * lowercases and capitalizes it. Pressing a row's close button passes that filter to the listener.
 * The close button is hidden on the brand filter whose name equals the stored brand name, so that
 * chip cannot be removed from this list.
 */
package com.ixtetec.Adapters.ReDesign

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.caldatra.Clases.SelectedFilter
import com.caldatra.Interfaces.OnSelectedFilterClick
import com.caldatra.R

class SelectedFilterAdapterDesing: RecyclerView.Adapter<SelectedFilterAdapterDesing.ViewHolder>()
{
    private var filterList: List<SelectedFilter> = ArrayList()
    private lateinit var context: Context
    private lateinit var listener: OnSelectedFilterClick
    private var brandName: String = ""

    /**
     * This is a plain setup method, not a constructor; it must run before any bind because
     * listener is lateinit.
     */
    fun SelectedFilterAdapterDesing(filterList: List<SelectedFilter>,
                                    listener: OnSelectedFilterClick, brandName: String)
    {
        this.filterList = filterList
        this.listener = listener
        this.brandName = brandName
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder
    {
        context = parent.context
        return ViewHolder(
                LayoutInflater.from(context).inflate(R.layout.item_selected_filter_design, parent, false))

    }

    override fun getItemCount(): Int
    {
        return filterList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int)
    {
        val item = filterList.get(position)
        var last = false

        // True only for the final row, for example position 4 in a list of five; bind receives it
        // as last.
        if(position == filterList.size - 1)
            last = true

        holder.bind(item, context, last, brandName)
        holder.setListener(item, listener)
    }

    class ViewHolder(view: View): RecyclerView.ViewHolder(view)
    {
        private val tvDescription = view.findViewById<TextView>(R.id.tvDescription)
        private val btnClose = view.findViewById<ImageView>(R.id.btnClose)

        fun bind(item: SelectedFilter, context: Context, last: Boolean, brandName: String)
        {

            var filter  = ""

            // Reset on every bind because holders are recycled; without this, a row that once
            // showed the hidden brand would keep its close button gone.
            btnClose.visibility = View.VISIBLE
            // A type that matches no branch leaves filter empty, so the row shows blank text; the
            // !! reads throw if the matching selection is null.
            when(item.type)
            {
                "BRANCH" ->
                {
                    filter = item.selectedBranch!!.name!!
                }
                "GENDER" ->
                {
                    filter = item.selectedGender!!.description!!
                }
                "BRANDS" ->
                {
                    // The brand passed at setup gets no close button, while every other brand chip
                    // keeps one.
                    if(item.selectedBrands!!.name == brandName)
                        btnClose.visibility = View.GONE
                    else
                        btnClose.visibility = View.VISIBLE

                    filter = item.selectedBrands!!.name
                }
                "PRICES" ->
                {
                    filter = item.selectedPrices!!.description!!
                }
                "SIZES" ->
                {
                    filter = item.selectedSizes!!.value
                }
                "ATTRIBUTES" ->
                {
                    filter = item.selectedAttributes!!.description!!
                }
                "OFFERS" ->
                {
                    filter = "CON OFERTA"
                }
                "SUBCATEGORIES" ->
                {
                    filter = item.selectedSubcategories!!.description
                }
                "BLUEPOINTS" ->
                {
                    filter = "PUNTOS AZULES"
                }
                "ZONES" ->
                {
                    filter = item.selectedZones!!.name
                }
            }

            // Lowercasing and then capitalizing turns "CON OFERTA" into "Con oferta"; only the
            // first character is uppercased.
            tvDescription.text = filter
                    .toLowerCase()
                    .capitalize()
        }

        fun setListener(item: SelectedFilter, listener: OnSelectedFilterClick){
            btnClose.setOnClickListener {
                listener.onSelectedFilterClick(item)
            }
        }

    }

}
