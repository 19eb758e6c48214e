/*
 * Renders brand buttons, each labelled with the brand name and its item count, and reports a tap
 * on a button to an OnBrandButtonClick listener. The BrandsAdapter method stores the list and the
 * listener. It must run before binding because the listener is lateinit. The name view is
 * optional, so bind skips the text when the layout lacks it.
 */
package com.caldatra.Adapters

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.caldatra.Interfaces.OnBrandButtonClick
import com.caldatra.Network.MenuBrands
import com.caldatra.R
import com.caldatra.Utils.Utilities

class BrandsAdapter : RecyclerView.Adapter<BrandsAdapter.ViewHolder>() {

    /**
     * Set in onCreateViewHolder. RecyclerView runs that for a holder before onBindViewHolder uses
     * the context.
     */
    private lateinit var context : Context
    private var brandsList = arrayListOf<MenuBrands>()
    private lateinit var listener: OnBrandButtonClick

    fun BrandsAdapter(brandsList: ArrayList<MenuBrands>, listener: OnBrandButtonClick) {
        this.brandsList = brandsList
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        this.context = parent.context
        return ViewHolder(layoutInflater.inflate(R.layout.item_brand_button, parent, false))
    }

    override fun getItemCount(): Int = brandsList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(brandsList[position], context)
        holder.setListener(listener, brandsList[position])
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val rlBrandButton = view.findViewById<View>(R.id.rlBrandButton) as RelativeLayout
        /**
         * Looked up as nullable, so a layout without tvName leaves the row unlabelled instead of
         * failing. rlBrandButton above, by contrast, must exist.
         */
        private val tvName: TextView? = view.findViewById(R.id.tvName)

        fun bind(item: MenuBrands, context: Context) {
            // The name and brackets are black and only the formatted count uses the accent color.
            tvName?.text = TextUtils.concat(Utilities().generateSpannableBlack(context,"${item.name} ("), Utilities().generateSpannableAccent(context,Utilities().numberFormat(item.count)), Utilities().generateSpannableBlack(context,")"))
        }

        fun setListener(listener: OnBrandButtonClick, item: MenuBrands) {
            // The listener is attached to the whole row container, so a tap anywhere on the button
            // reports this row's MenuBrands item.
            rlBrandButton.setOnClickListener {
                listener.onBrandButtonClick(item)
            }
        }
    }

}
