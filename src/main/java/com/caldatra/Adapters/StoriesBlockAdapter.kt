/*
 * Shows story covers in a RecyclerView, one item_story card per ConfigsStoryResponse, with title,
 * description and a rounded cover image. The list and the OnStorieClick listener come from the
 * StoriesBlockAdapter method. The Context is taken in onCreateViewHolder, and onBindViewHolder
 * hands all three to the holder. Each bind loads the cover at once and schedules a second load 500
 * ms later on the holder's own Handler, first cancelling any load still pending from an earlier
 * bind.
 */
package com.caldatra.Adapters

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.caldatra.Interfaces.OnStorieClick
import com.caldatra.Network.ConfigsStoryResponse
import com.caldatra.R
import com.makeramen.roundedimageview.RoundedImageView

class StoriesBlockAdapter : RecyclerView.Adapter<StoriesBlockAdapter.ViewHolder>() {

    var storiesBlockList: List<ConfigsStoryResponse> = ArrayList()
    lateinit var context: Context
    lateinit var listener: OnStorieClick

    /**
     * This is an ordinary method, not a constructor. listener is lateinit, so this must run before
     * the first bind, or onBindViewHolder throws.
     */
    fun StoriesBlockAdapter(
        storiesBlockList: List<ConfigsStoryResponse>,
        listener: OnStorieClick
    ) {
        this.storiesBlockList = storiesBlockList
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        context = parent.context
        return ViewHolder(layoutInflater.inflate(R.layout.item_story, parent, false))
    }

    override fun getItemCount(): Int {
        return storiesBlockList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = storiesBlockList[position]
        holder.bind(item, context)
        holder.setListener(item, listener)
    }


    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val tvStoryTitle = view.findViewById<TextView>(R.id.tvStoryTitle)
        private val tvStoryDescription = view.findViewById<TextView>(R.id.tvStoryDescription)
        private val imgStory = view.findViewById<RoundedImageView>(R.id.imgStory)
        /**
         * Each holder has its own Handler, so removeCallbacks only cancels this holder's delayed
         * load.
         */
        private val handler = Handler()
        private var pendingLoad: Runnable? = null


        fun bind(item: ConfigsStoryResponse, context: Context) {

            tvStoryTitle.text = item.title
            tvStoryDescription.text = item.description

            // The !! throws if title or description is null. An empty string hides that view.
            tvStoryTitle.visibility = if (item.title!!.length == 0) View.GONE else View.VISIBLE
            tvStoryDescription.visibility = if (item.description!!.length == 0) View.GONE else View.VISIBLE

            val requestOptions = RequestOptions()
            requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL)

            Glide
                .with(context)
                .load(item.cover)
                .apply(requestOptions)
                .into(imgStory)


            // Load the cover a second time after a short delay
            pendingLoad?.let { handler.removeCallbacks(it) }
            // The runnable captures this bind's item and context, so the delayed load always
            // targets this item's cover.
            val load = Runnable {
                // Handler() uses the creating thread's looper, so this runs on the thread that
                // created the holder, 500 ms later.
                if (imgStory.isAttachedToWindow) {
                    Glide
                        .with(context)
                        .load(item.cover)
                        .apply(requestOptions)
                        .into(imgStory)
                }
            }
            // Kept so the next bind can remove it first. Without that, a recycled holder could
            // swap in the previous item's cover after 500 ms.
            pendingLoad = load
            handler.postDelayed(load, 500)
        }

        fun setListener(item: ConfigsStoryResponse, listener: OnStorieClick) {
            // Reset on every bind, so a tap reports the item the recycled holder shows now.
            imgStory.setOnClickListener {
                listener.onStorieClick(item)
            }
        }
    }
}
