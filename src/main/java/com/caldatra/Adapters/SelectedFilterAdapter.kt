/*
 * Shows the active filters as rows, each with a label and a close icon that sends that filter to
 * the listener. bind builds each label from the filter's type and the matching selected field.
 * After construction the SelectedFilterAdapter method must be called to supply the list and
 * listener before binding, because listener is lateinit and is set only there.
 */
package com.caldatra.Adapters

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

class SelectedFilterAdapter() : RecyclerView.Adapter<SelectedFilterAdapter.ViewHolder>() {

    private var filterList: List<SelectedFilter> = ArrayList()
    private lateinit var listener: OnSelectedFilterClick
    private lateinit var context: Context

    fun SelectedFilterAdapter(filterList: List<SelectedFilter>, listener: OnSelectedFilterClick) {
        this.filterList = filterList
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        context = parent.context
        return ViewHolder(
            layoutInflater.inflate(
                R.layout.item_selected_filter,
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
        private var tvDescription: TextView = view.findViewById(R.id.tvDescription)
        private var btnClose: ImageView = view.findViewById(R.id.btnClose)

        fun bind(filterItem: SelectedFilter, context: Context) {
            // Each type reads only its own selected field. The !! calls throw if that field, or
            // its name or description where marked, is null. OFFERS and BLUEPOINTS use fixed
            // labels, and an unknown type gives an empty label.
            val desc = when (filterItem.type) {
                "BRANCH" -> filterItem.selectedBranch!!.name!!
                "BRANDS" -> filterItem.selectedBrands!!.name
                "GENDER" -> filterItem.selectedGender!!.description!!
                "PRICES" -> filterItem.selectedPrices!!.description!!
                "SIZES" -> filterItem.selectedSizes!!.value
                "ZONES" -> filterItem.selectedZones!!.name
                "OFFERS" -> "CON OFERTA"
                "SUBCATEGORIES" -> filterItem.selectedSubcategories!!.description
                "ATTRIBUTES" -> filterItem.selectedAttributes!!.description!!
                "BLUEPOINTS" -> "PUNTOS AZULES"
                else -> ""
            }

            // Lowercases the whole label and then uppercases its first letter, so "CON OFERTA" is
            // shown as "Con oferta" and an empty label stays empty.
            tvDescription.text = desc!!.toLowerCase().capitalize()
        }

        /**
         * Passes the whole SelectedFilter rather than its position, so the listener works from the
         * model itself.
         */
        fun setListener(filterModel: SelectedFilter, listener: OnSelectedFilterClick) {
            btnClose.setOnClickListener {
                listener.onSelectedFilterClick(filterModel)
            }
        }
    }
}
