/*
 * Lists banner configurations as clickable images, one per BannerConfigs, each row sized from its
 * banner's mobile image. The list, context and click listener are supplied through the
 * FixesAdapter method before the list is shown; onBindViewHolder then loads the image and wires
 * the click for each row.
 */
package com.caldatra.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.caldatra.Interfaces.OnFixesClick
import com.caldatra.Network.BannerConfigs
import com.caldatra.R
import com.caldatra.Utils.Utilities

class FixesAdapter : RecyclerView.Adapter<FixesAdapter.ViewHolder>() {
    private var fixesList: MutableList<BannerConfigs> = mutableListOf()
    private lateinit var context: Context
    private lateinit var listener: OnFixesClick

    /**
     * A plain method, not a constructor; listener is lateinit, so binding a row before this call
     * fails.
     */
    fun FixesAdapter(fixesList: MutableList<BannerConfigs>, context: Context, listener: OnFixesClick) {
        this.fixesList = fixesList
        this.context = context
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        context = parent.context
        val view = inflater.inflate(R.layout.item_fixes_home, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = fixesList[position]
        holder.bind(item, context)
        holder.setListener(item, listener)
    }

    override fun getItemCount() = fixesList.size

    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        private val imgFixes: ImageView = view.findViewById(R.id.imgFixes)

        fun bind(item: BannerConfigs, context: Context) {
            val options = RequestOptions()

            options.diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter()

            Glide.with(context)
                .load(item.mobileImage!!.url)
                .apply(options)
                .into(imgFixes)

            // The banner's configured height is converted from dp to pixels, so the row height
            // follows the configuration rather than the downloaded bitmap.
            imgFixes.layoutParams.height = Utilities().pxFromDp(context, item.mobileImage!!.height)
        }

        fun setListener(item: BannerConfigs, listener: OnFixesClick) {
            // Each bind replaces the previous listener, so a recycled view reports the item it
            // currently shows.
            imgFixes.setOnClickListener { listener.onFixesClick(item) }
        }
    }
}
