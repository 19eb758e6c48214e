/*
 * Shows review photos as a list of images. Tapping one opens ImageZoomActivity with every photo
 * URL, the tapped index and a reviews flag. The PhotosReviewAdapter method fills both images and
 * the parallel URL list and must run before the adapter is attached. onCreateViewHolder captures
 * the parent's context, and onBindViewHolder passes it to the holder for Glide and for starting
 * the activity.
 */
package com.ixtetec.Adapters.ReDesign

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.caldatra.Activities.Shopping.ImageZoomActivity
import com.caldatra.Network.ImageConfig
import com.caldatra.R
import com.google.gson.Gson

class PhotosReviewAdapter : RecyclerView.Adapter<PhotosReviewAdapter.ViewHolder>() {

    var images: List<ImageConfig> = arrayListOf()
    /**
     * Holds the URLs in the same order as images, so a row's position picks out the same photo in
     * this list on the zoom screen.
     */
    private val imagesList: MutableList<String> = arrayListOf()
    lateinit var context: Context

    fun PhotosReviewAdapter(images: List<ImageConfig>) {
        this.images = images
        for (item in images) {
            imagesList.add(item.url)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        context = parent.context
        return ViewHolder(inflater.inflate(R.layout.item_photo_review, parent, false))
    }

    override fun getItemCount(): Int {
        return images.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(
            images[position],
            context,
            imagesList,
            position
        )
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val photoReview: ImageView = view.findViewById(R.id.photoReview)

        fun bind(
            item: ImageConfig,
            context: Context,
            imagesList: MutableList<String>,
            position: Int
        ) {
            val options = RequestOptions()
            options.diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter()
            Glide.with(context).load(item.url)
                .apply(options).into(photoReview)

            // Set again on every bind, so a recycled holder sends its current position.
            photoReview.setOnClickListener {
                val i = Intent(context, ImageZoomActivity::class.java)
                // The whole URL list is sent as a JSON string array. Three photos give a
                // three-element array, and "position" selects one of them.
                i.putExtra("images", Gson().toJson(imagesList))
                i.putExtra("position", position)
                i.putExtra("reviews", true)
                // If ImageZoomActivity is already in the task, the activities above it are cleared
                // instead of a new copy being stacked on top.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                context.startActivity(i)
            }

        }
    }
}
