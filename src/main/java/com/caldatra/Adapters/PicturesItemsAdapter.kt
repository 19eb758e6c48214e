/*
 * Draws a row of circular indicators, one per image string, highlighting the one at auxItem. The
 * strings are only counted, never loaded. A tap reports its position with code 100 to
 * OnGeneralItemClick, and changeSelected moves the highlight by rebinding every row.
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
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.caldatra.Interfaces.OnGeneralItemClick
import com.caldatra.R

class PicturesItemsAdapter :
    RecyclerView.Adapter<PicturesItemsAdapter.ViewHolder>() {
    /**
     * Index of the highlighted indicator; it starts at 0, so the first indicator is selected until
     * changeSelected is called.
     */
    var auxItem = 0
    private lateinit var listener: OnGeneralItemClick
    var newDesign = false
    var imagesItem: List<String> = ArrayList()

    // Sets the images, click listener and design flag used by this adapter
    fun PicturesItemsAdapter(
        imagesItem: List<String>,
        listener: OnGeneralItemClick,
        newDesign: Boolean
    ) {
        this.imagesItem = imagesItem
        this.listener = listener
        this.newDesign = newDesign
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val imgPreview: ImageView = view.findViewById(R.id.imgPreview) as ImageView
        fun bind(
            position: Int,
            listener: OnGeneralItemClick,
            context: Context,
            selected: Boolean,
            newDesign: Boolean
        ) {
            var background = if (!selected) R.drawable.pictures_indicator_unselected
            else R.drawable.pictures_indicator_selected
            // newDesign matters only for the selected dot, swapping in the blue drawable;
            // unselected dots look the same in both designs.
            if (selected && newDesign) {
                background = R.drawable.pictures_indicator_selected_blue
            }
            val options = RequestOptions();
            options.diskCacheStrategy(DiskCacheStrategy.ALL);
            options.centerCrop();
            options.transform(CircleCrop())
            options.placeholder(background);
            // The drawable resource itself is the image loaded, with CircleCrop clipping it to a
            // circle; the same drawable also serves as the placeholder.
            Glide
                .with(context)
                .load(background)
                .apply(options)
                .transform(CircleCrop())
                .into(imgPreview)
            imgPreview.setOnClickListener {
                // position is the value passed to this bind, so the click reports the index the
                // row had when it was last bound.
                listener.onGeneralItemClick(position, 100)
            }
        }
    }

    private lateinit var context: Context
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        context = parent.context
        return ViewHolder(inflater.inflate(R.layout.item_picture_indicator, parent, false))
    }

    override fun getItemCount(): Int {
        return imagesItem.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var selected = false
        for (item in imagesItem) {
            if (position == auxItem) selected = true
        }
        holder.bind(position, listener, context, selected, newDesign)
    }

    fun changeSelected(position: Int) {
        auxItem = position
        // A full refresh redraws both the old and new highlight: moving from 2 to 0 rebinds rows 0
        // and 2 along with the rest.
        notifyDataSetChanged()
    }
}
