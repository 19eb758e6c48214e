/*
 * Shows a strip of thumbnails loaded with Glide from URL strings, framing the one at auxItem with
 * the accent border and the others with the gray one. The same-named method sets the images and
 * listener before binding. A tap reports code 200 and the row position to OnGeneralItemClick, and
 * changeSelected moves the border by rebinding all rows.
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
import com.caldatra.Interfaces.OnGeneralItemClick
import com.caldatra.R

class PresentationsItemAdapter : RecyclerView.Adapter<PresentationsItemAdapter.ViewHolder>() {

    var auxItem = 0
    private lateinit var context: Context
    private lateinit var listener: OnGeneralItemClick
    var imagesItem: List<String> = ArrayList()

    // Sets the images and click listener used by this adapter
    fun PresentationsItemAdapter(imagesItem: List<String>, listener: OnGeneralItemClick) {
        this.imagesItem = imagesItem
        this.listener = listener
    }

    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val imgPreviewPresentation: ImageView = view.findViewById(R.id.imgPreviewPresentation) as ImageView
        fun bind(item: String, listener: OnGeneralItemClick, context: Context, selected: Boolean) {
            val backgroundResData = if (!selected) R.drawable.backgroud_white_bordergray
            else R.drawable.backgroud_white_borderaccent

            val options = RequestOptions()
            options.diskCacheStrategy(DiskCacheStrategy.ALL)
            options.centerCrop()
            // colorPrimary shows until the picture arrives; centerCrop fills the view and crops
            // any overflow.
            options.placeholder(R.color.colorPrimary)
            Glide.with(context).load(item).apply(options).into(imgPreviewPresentation)

            imgPreviewPresentation.setOnClickListener {
                // position here is the holder's own property, read at click time rather than
                // captured at bind.
                listener.onGeneralItemClick(position, 200)
            }
            // The border is a background behind the loaded picture, so it is set again on each
            // bind as the selection changes.
            imgPreviewPresentation.setBackgroundResource(backgroundResData)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        context = parent.context
        return ViewHolder(inflater.inflate(R.layout.item_image_detail, parent, false))
    }

    override fun getItemCount(): Int {
        return imagesItem.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = imagesItem[position]
        var selected = false
        for (itemSelected in imagesItem) {
            // selected ends true exactly when this row's position equals auxItem.
            if (position == auxItem) selected = true
        }
        holder.bind(item, listener, context, selected)
    }

    fun changeSelected(position: Int) {
        auxItem = position
        notifyDataSetChanged()
    }

}
