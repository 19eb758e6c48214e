/*
 * Shows a list of catalogues in a RecyclerView, each row with its name and product count, in one
 * of two modes set by the createCatalogueList flag: a selection mode with a checkbox and an
 * options area, or a browse mode with a forward button. The setup method CatalogueAdapter(...)
 * must run before the first bind, since onBindViewHolder reads the lateinit listener. Rows report
 * taps to OnCatalogueClick with code 0 for opening and 1 for the checkbox. Selection state lives
 * on the CatalogueResponse objects themselves; updateSelectedCatalogue flips one of them and
 * unselectedAll clears all and redraws.
 */
package com.caldatra.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.caldatra.Interfaces.OnCatalogueClick
import com.caldatra.Network.CatalogueResponse
import com.caldatra.R

class CatalogueAdapter : RecyclerView.Adapter<CatalogueAdapter.ViewHolder>() {
    private lateinit var context: Context
    private var createCatalogueList: Boolean = false
    private lateinit var listener: OnCatalogueClick
    /**
     * Starts empty, so getItemCount returns 0 until the setup method supplies a list.
     */
    private var catalogueList: MutableList<CatalogueResponse> = ArrayList()

    // Sets the adapter's data and click listener after construction
    fun CatalogueAdapter(catalogueList: MutableList<CatalogueResponse>, listener: OnCatalogueClick, createCatalogueList: Boolean) {
        // The list is kept by reference, not copied, so selection changes made here are seen by
        // the caller and the reverse.
        this.catalogueList = catalogueList
        this.listener = listener
        this.createCatalogueList = createCatalogueList
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Nullable on purpose: any view missing from the layout is skipped by the safe calls below
         * instead of throwing.
         */
        private val rlCatalogueContainer: RelativeLayout? = view.findViewById(R.id.rlCatalogueContainer)
        private val llOptionsContainer: LinearLayout? = view.findViewById(R.id.llOptionsContainer)
        private val tvCatalogueName: TextView? = view.findViewById(R.id.tvCatalogueName)
        private val tvCatalogueCount: TextView? = view.findViewById(R.id.tvCatalogueCount)
        private val cbSelectedCatalogue: CheckBox? = view.findViewById(R.id.cbSelectedCatalogue)
        private val imgForward : ImageButton? = view.findViewById(R.id.imgForward)

        fun bind(item: CatalogueResponse, createCatalogueList: Boolean) {
            // Every visibility is set in both branches because holders are recycled and would
            // otherwise keep another row's state.
            if(createCatalogueList){
                cbSelectedCatalogue?.visibility = View.VISIBLE
                llOptionsContainer?.visibility = View.VISIBLE
                imgForward?.visibility = View.GONE
            } else {
                cbSelectedCatalogue?.visibility = View.GONE
                llOptionsContainer?.visibility = View.GONE
                imgForward?.visibility = View.VISIBLE
            }
            // Reapplied on every bind so a recycled checkbox never shows the previous item's
            // selection.
            cbSelectedCatalogue?.isChecked = item.selected
            tvCatalogueName?.text = item.name
            // Singular only for exactly one: 1 gives "1 producto", 0 gives "0 productos", 3 gives
            // "3 productos".
            tvCatalogueCount?.text = if(item.products.size == 1) "1 producto" else "${item.products.size} productos"
        }

        fun setListener(item: CatalogueResponse, listener: OnCatalogueClick) {
            // Listeners are reattached on every bind so they capture the item now shown; row and
            // forward button share code 0, the checkbox uses 1.
            rlCatalogueContainer?.setOnClickListener { listener.onCatalogueClick(item, 0) }
            imgForward?.setOnClickListener { listener.onCatalogueClick(item, 0) }
            cbSelectedCatalogue?.setOnClickListener { listener.onCatalogueClick(item, 1) }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        context = parent.context
        return ViewHolder(layoutInflater.inflate(R.layout.item_catalogue, parent, false))
    }

    override fun getItemCount(): Int {
        return catalogueList.size
    }

    override fun onBindViewHolder(holder: CatalogueAdapter.ViewHolder, position: Int) {
        val item = catalogueList[position]
        holder.bind(item, createCatalogueList)
        holder.setListener(item, listener)
    }

    fun updateSelectedCatalogue(catalogue:CatalogueResponse) {
        // Toggles the first list item whose id equals the given catalogue's uuid, setting it to
        // the opposite of catalogue.selected; no notify is made here, so rows redraw only when the
        // caller triggers it.
        if (catalogue.selected == true) {
            for (item: CatalogueResponse in catalogueList){
                if (item.id == catalogue.uuid) {
                    item.selected = false
                    break
                }
            }
        }else {
            for (item: CatalogueResponse in catalogueList){
                if (item.id == catalogue.uuid) {
                    item.selected = true
                    break
                }
            }
        }

    }

    fun unselectedAll(){
        for (item: CatalogueResponse in catalogueList){
            item.selected = false
        }
        // Redraws every row so all checkboxes clear at once.
        notifyDataSetChanged()
    }
}
