/*
 * Shows a list of home sections as icon images in a RecyclerView and keeps track of which one is
 * selected. The owner calls the SectionsHomeAdapter method to hand over the list and the click
 * listener before any row is bound. onCreateViewHolder saves the parent context, which bind then
 * uses for colors and Glide loading. Tapping an icon sends its item to the listener, and
 * setSelection stores the chosen state on each item's icon so the next rebind paints it
 * highlighted.
 */
package com.ixtetec.Adapters.ReDesign

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.ixtetec.Interfaces.OnSectionMenuClick
import com.caldatra.Network.HomeSectionesResponse
import com.caldatra.R

class SectionsHomeAdapter: RecyclerView.Adapter<SectionsHomeAdapter.ViewHolder>() {

    private var sectionsList: ArrayList<HomeSectionesResponse> = ArrayList()
    private lateinit var listener: OnSectionMenuClick
    private lateinit var context: Context

    /**
     * This is a plain method, not a constructor, so it must run before the first bind: listener is
     * lateinit and would throw if unset, and a null list fails at the !! below.
     */
    fun SectionsHomeAdapter(section: ArrayList<HomeSectionesResponse>?,
                            listener: OnSectionMenuClick)
    {
        this.sectionsList = section!!
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder
    {
        val inflate = LayoutInflater.from(parent.context)
        // Saved because ViewHolder.bind needs a Context for ContextCompat colors and Glide; it
        // holds the context of the most recently created holder.
        context = parent.context
        return ViewHolder(inflate.inflate(R.layout.item_section_menu, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int)
    {
        holder.bind(sectionsList.get(position), context)
        holder.setListener(sectionsList.get(position), listener)
    }

    override fun getItemCount(): Int
    {
        return sectionsList.size
    }

    fun setSelection(item: HomeSectionesResponse)
    {
           // Clears the flag on every item, then sets it on each item equal to item by ==, so only
           // matching entries stay selected; an item whose icon is null throws here.
           // notifyDataSetChanged then rebinds every row so the colors update.
           for (i in sectionsList)
        {
            i.icon!!.selected = false
            if (i == item)
                i.icon!!.selected = true
        }
        notifyDataSetChanged()
    }

    class ViewHolder(view: View): RecyclerView.ViewHolder(view)
    {
        val section_image = view.findViewById<ImageView>(R.id.imgCategorySection)

        fun bind(item: HomeSectionesResponse, context: Context)
        {

            // A selected icon gets the accent background and is tinted opaque white; otherwise it
            // sits on white and is multiplied by deep sea blue.
            if(item.icon!!.selected)
            {
                section_image.setBackgroundResource(R.color.colorAccent)
                section_image.setColorFilter(Color.argb(255, 255, 255, 255))
            }
            else
            {
                section_image.setBackgroundResource(R.color.colorWhite)
                section_image.setColorFilter(ContextCompat.getColor(context, R.color.deep_sea_blue), android.graphics.PorterDuff.Mode.MULTIPLY)
            }

            val requestOptions = RequestOptions()
            requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL)
            requestOptions.placeholder(R.color.colorPrimary)

            Glide.with(context).load(item.icon!!.url).apply(requestOptions)
                .into(section_image)

        }

        fun setListener(item: HomeSectionesResponse, listener: OnSectionMenuClick)
        {
            section_image.setOnClickListener {

                listener.OnSectionMenuClick(item)
            }
        }
    }

}
