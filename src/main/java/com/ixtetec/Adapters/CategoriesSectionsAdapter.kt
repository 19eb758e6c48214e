package com.ixtetec.Adapters

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ixtetec.Interfaces.OnCategorieSectionClick
import com.caldatra.Network.categoriesSectionHome
import com.caldatra.R

class CategoriesSectionsAdapter: RecyclerView.Adapter<CategoriesSectionsAdapter.ViewHolder>() {

    var categoriesList: ArrayList<categoriesSectionHome> = ArrayList()
    private lateinit var listener: OnCategorieSectionClick
    private lateinit var context : Context

    /**
     * Items are appended to the existing categoriesList, so the list holds what earlier calls left
     * in it plus this call's entries.
     */
    fun CategoriesSectionsAdapter(categoriesList: ArrayList<categoriesSectionHome>, categoryNode: Int, listener: OnCategorieSectionClick){
        this.listener = listener
        try{
            if(categoriesList.size > 3){
                for(item in categoriesList.subList(0, 4)){
                    this.categoriesList.add(item)
                }
                this.categoriesList[3].description = "Ver todo"
                this.categoriesList[3].node = categoryNode
            } else {
                this.categoriesList.addAll(categoriesList)
            }
            // An empty input leaves nothing after addAll, so one placeholder with id "0000000" and
            // node categoryNode becomes the only entry.
            if(categoriesList.isEmpty()) {
                this.categoriesList.add(categoriesSectionHome(
                    "0000000",
                    categoryNode,
                    0,
                    "Ver todo",
                    "111111")
                )
            }
        }catch (e: Exception){
            // On any exception the field is set to the caller's own list, not a shortened copy.
            this.categoriesList = categoriesList
            e.printStackTrace()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoriesSectionsAdapter.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // The context of the parent being inflated is kept for bind, which needs it to resolve
        // colours.
        context = parent.context
        return ViewHolder(layoutInflater.inflate(R.layout.item_categories_section, parent, false))
    }

    override fun getItemCount(): Int = categoriesList.size

    override fun onBindViewHolder(holder: CategoriesSectionsAdapter.ViewHolder, position: Int) {
        val item = categoriesList[position]
        holder.bind(item = item, position = position, context = context)
        holder.setListener(item = item, listener = listener)
    }

    class ViewHolder(view: View): RecyclerView.ViewHolder(view){

        val rlSection = view.findViewById<View>(R.id.rlSection) as RelativeLayout
        val tvCategorieName = view.findViewById<View>(R.id.tvCategorieName) as TextView
        val imgArrow = view.findViewById<View>(R.id.imgArrow) as ImageView

        fun bind(item: categoriesSectionHome, position: Int, context: Context) {
            tvCategorieName.text = item.description

            // The fourth entry and the placeholder entry act as "see all" and are highlighted
            if(position == 3 || item.id == "0000000"){
                rlSection.setBackgroundResource(R.color.colorAccent)
                tvCategorieName.setTextColor(context.getColor(R.color.colorWhite))
                // SRC_IN paints the arrow's visible pixels white and keeps its shape.
                imgArrow.setColorFilter(ContextCompat.getColor(context, R.color.colorWhite), PorterDuff.Mode.SRC_IN)
            }
        }

        fun setListener(item: categoriesSectionHome, listener: OnCategorieSectionClick) {
            rlSection.setOnClickListener {
                listener.onCategorieSectionClick(item = item)
            }
        }
    }
}
