/*
 * Displays feature name and value pairs as rows with alternating backgrounds. The setup method
 * stores the list, and each bind fills both texts and picks a background from the row position.
 */
package com.ixtetec.Adapters.ReDesign

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixtetec.Clases.ReDesign.Features
import com.caldatra.R

class FeaturesAdapter : RecyclerView.Adapter<FeaturesAdapter.ViewHolder>() {
    var featuresList : MutableList<Features> = ArrayList()
    lateinit var context: Context

    /**
     * Keeps the given list itself and does not notify the adapter, so rows already shown are not
     * redrawn by this call.
     */
    fun FeaturesAdapter(reviewsList: MutableList<Features>){
        this.featuresList = reviewsList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        context = parent.context
        return ViewHolder(inflater.inflate(R.layout.item_features, parent, false))
    }

    override fun getItemCount(): Int = featuresList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = featuresList[position]
        holder.bind(item, position, context)
    }

    class ViewHolder(view: View):RecyclerView.ViewHolder(view) {
        val tvFeatureName = view.findViewById(R.id.tvFeatureName) as TextView
        val tvFeatureValue = view.findViewById(R.id.tvFeatureValue) as TextView
        val header = view.findViewById(R.id.header) as LinearLayout

        fun bind(item: Features, position: Int, context: Context){
            tvFeatureName.text = item.featureName
            tvFeatureValue.text = item.featureValue

            // Alternate row backgrounds
            if(position % 2 == 0){
                header.setBackgroundResource(R.drawable.background_gray_border_gray_no_radius)
            } else {
                header.setBackgroundResource(R.drawable.background_white_border_gray_no_radius)
            }
        }
    }
}
