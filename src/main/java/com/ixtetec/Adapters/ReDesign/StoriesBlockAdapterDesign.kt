/*
 * Lays out story images from GridConfigs entries, each with a shared corner radius, a shared gap
 * and an optional background color. Each image is sized from its own width and height. The data
 * method stores the list, listener and styling values. onCreateViewHolder captures the parent
 * context, which bind then uses for sizing and for loading with Glide, and a tap on an image
 * passes its entry to the listener.
 */
package com.ixtetec.Adapters.ReDesign

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.ixtetec.Interfaces.ReDesign.OnStorieClickDesign
import com.caldatra.Network.GridConfigs
import com.caldatra.R
import com.caldatra.Utils.Utilities
import com.makeramen.roundedimageview.RoundedImageView

class StoriesBlockAdapterDesign : RecyclerView.Adapter<StoriesBlockAdapterDesign.ViewHolder>() {

    var storiesBlockList: MutableList<GridConfigs> = mutableListOf()
    /**
     * Applied as the image's corner radius after conversion with toFloat.
     */
    var borderRadius: Int = 0
    lateinit var listener: OnStorieClickDesign
    /**
     * Set in onCreateViewHolder, which RecyclerView runs before binding that holder, so it is
     * initialized by the time onBindViewHolder reads it.
     */
    lateinit var context: Context
    /**
     * When empty, the row keeps its layout background. Otherwise it holds a color string, with or
     * without the leading '#'.
     */
    var backgroundColor: String = ""
    var separationItems: Int = 0

    // Sets the adapter's data; called on an already created instance
    fun StoriesBlockAdapterDesign(
        storiesBlockList: MutableList<GridConfigs>,
        listener: OnStorieClickDesign,
        borderRadius: Int,
        backgroundColor: String,
        separationItems: Int
    ) {
        this.storiesBlockList = storiesBlockList
        this.listener = listener
        this.borderRadius = borderRadius
        this.backgroundColor = backgroundColor
        this.separationItems = separationItems
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        context = parent.context
        val view = layoutInflater.inflate(R.layout.item_storie_block, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = storiesBlockList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = storiesBlockList[position]
        holder.bind(item, context, borderRadius, backgroundColor, separationItems)
        holder.setListener(item, listener)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val imgStory = view.findViewById(R.id.imgStory) as RoundedImageView
        private val background = view.findViewById(R.id.background) as LinearLayout

        fun bind(
            item: GridConfigs,
            context: Context,
            borderRadius: Int,
            backgroundColor: String,
            separationItems: Int
        ) {

            val options =
                RequestOptions()

            // Caches both the source and the transformed image on disk, and scales the image to
            // fit inside the view.
            options
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .fitCenter()

            // A value such as "FF0000" becomes "#FF0000" before parsing. A string that
            // Color.parseColor rejects is caught and logged, and the previous background stays in
            // place.
            if (backgroundColor.isNotEmpty()) {
                try {
                    if (backgroundColor.contains("#")) {
                        background.setBackgroundColor(Color.parseColor(backgroundColor))
                    } else {
                        background.setBackgroundColor(Color.parseColor("#$backgroundColor"))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            imgStory.setCornerRadius(borderRadius.toFloat())

            // item.image must be non-null, because each !! throws a NullPointerException
            // otherwise.
            imgStory.layoutParams.width = Utilities().pxFromDp(context, item.image!!.width)
            imgStory.layoutParams.height = Utilities().pxFromDp(context, item.image!!.height)

            Glide.with(context).load(item.image!!.url)
                .apply(options)
                .placeholder(R.drawable.ic_placeholdershoes)
                .into(imgStory)

            // The sizes are computed again because the LayoutParams built below replace the view's
            // params entirely, including the width and height set above.
            val widthPx = Utilities().pxFromDp(context, item.image!!.width)
            val heightPx = Utilities().pxFromDp(context, item.image!!.height)

            var params = LinearLayout.LayoutParams(
                widthPx,
                heightPx
            )

            // Putting half of separationItems on each side separates neighbouring images by the
            // full value. For example, 10 gives 5 on the left and 5 on the right, so two items end
            // up 10 apart, with no vertical margin.
            params.setMargins(
                Utilities().pxFromDp(context, (separationItems.toFloat() / 2)),
                Utilities().pxFromDp(context, 0f),
                Utilities().pxFromDp(context, (separationItems.toFloat() / 2)),
                Utilities().pxFromDp(context, 0f)
            )

            imgStory.layoutParams = params
        }

        fun setListener(item: GridConfigs, listener: OnStorieClickDesign) {
            imgStory.setOnClickListener { listener.onStorieClickDesign(item) }
        }
    }
}
