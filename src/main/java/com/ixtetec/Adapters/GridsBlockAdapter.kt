/*
 * Shows one image per FixesResponse, and a row's height depends on the shape of the downloaded
 * picture. Each bind starts a thread that fetches the item's mobileImage as a Bitmap with Glide's
 * blocking submit().get(). The thread stores the result in an ObjectRef and posts a Runnable to a
 * Handler. The Runnable drops the result if the holder was rebound meanwhile; otherwise it sets
 * the ImageView height and gives the bitmap to Glide to draw. A per-holder generation counter ties
 * each result to the bind that started it.
 */
package com.ixtetec.Adapters

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.caldatra.Interfaces.OnFixesClick
import com.caldatra.Network.FixesResponse
import com.caldatra.R
import kotlin.math.roundToInt
import kotlin.jvm.internal.Ref

class GridsBlockAdapter : RecyclerView.Adapter<GridsBlockAdapter.ViewHolder>() {

    private var fixesList: List<FixesResponse> = arrayListOf()
    private lateinit var listener: OnFixesClick
    private lateinit var context : Context

    /**
     * Must be called before binding. onCreateViewHolder later replaces context with the parent's
     * context.
     */
    fun GridsBlockAdapter(fixesList: List<FixesResponse>, context: Context, listener: OnFixesClick) {
        this.fixesList = fixesList
        this.context = context
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        context = parent.context
        return ViewHolder(inflater.inflate(R.layout.item_grid_block, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = fixesList[position]
        holder.bind(item, context)
        holder.setListener(item, listener)
    }

    override fun getItemCount(): Int {
        return fixesList.size
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val gridImage = view.findViewById(R.id.gridImage) as ImageView
        /**
         * This is the layout's original height. Portrait and square images restore it after the
         * view held a landscape image.
         */
        private val defaultHeight = gridImage.layoutParams.height
        /**
         * Each bind increments this counter, and only the Runnable whose captured value still
         * matches it draws.
         */
        private var bindGeneration = 0

        fun bind(item: FixesResponse, context: Context) {
            val mRequestOptions = RequestOptions()
            mRequestOptions.diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter()

            // The bitmap is fetched on a background thread and applied on the main thread once
            // the load ends
            val gridPreview = Ref.ObjectRef<Bitmap>()
            // For example, a holder bound to item A (generation 1) and then to item B (generation
            // 2) ignores A's late result, because 1 != 2.
            val generation = ++bindGeneration

            // Handler() binds to the current thread's Looper. onBindViewHolder runs on the main
            // thread, so show runs there too.
            val handler = Handler()
            // Nothing is drawn if the bitmap is null after the load ends, or if the holder has
            // been bound to another item meanwhile.
            val show = Runnable {
                if (generation != bindGeneration) return@Runnable
                gridPreview.element?.let { image ->
                    val imageWidth = image.width
                    val imageHeight = image.height

                    // Landscape images get extra height depending on screen density
                    if (imageWidth > imageHeight) {
                        val scale = context.resources.displayMetrics.density
                        // The extra height is a density-banded factor times the density. At
                        // density 1.5 this gives 28*1.5 = 42 px, at 2.0 it gives 50*2 = 100 px,
                        // and from 5.0 up it is 60*scale.
                        val pixels: Int = when {
                            scale < 1f -> (50f * scale).roundToInt()
                            scale >= 1f && scale < 2.0 -> (28f * scale).roundToInt()
                            scale >= 2f && scale < 3.0 -> (50f * scale).roundToInt()
                            scale >= 3f && scale < 4.0 -> (85f * scale).roundToInt()
                            scale >= 4f && scale < 5.0 -> (95f * scale).roundToInt()
                            else -> (60f * scale).roundToInt()
                        }
                        val parms = gridImage.layoutParams
                        // The new height is the bitmap's pixel height plus the extra, e.g. an
                        // 800x600 bitmap at density 3.0 gets 600+255 = 855 px.
                        parms.height = imageHeight + pixels
                    } else {
                        gridImage.layoutParams.height = defaultHeight
                    }

                    // Glide draws the bitmap already in memory, using fitCenter and full disk
                    // caching.
                    Glide.with(context).load(image).apply(mRequestOptions).into(gridImage)
                }
            }
            val mThread = Thread {
                try {
                    // This call runs off the main thread because get() blocks until the download
                    // ends.
                    val image = setOrientation(context, item.mobileImage)
                    gridPreview.element = image
                } catch (e: Exception) {
                    // On failure, element stays null, so show draws nothing.
                    e.printStackTrace()
                }
                // The Runnable is posted whether or not loading worked; the null check in show
                // covers failure.
                handler.post(show)
            }
            mThread.start()
        }

        fun setListener(item: FixesResponse, listener: OnFixesClick) {
            gridImage.setOnClickListener {
            }
        }

        /**
         * Returns the downloaded bitmap, or null if the Glide call throws.
         */
        private fun setOrientation(context: Context, finalUrl:String): Bitmap? {
            var bitmap: Bitmap? = null
            try {
                bitmap = Glide.with(context)
                    .asBitmap()
                    .load(finalUrl)
                    .submit()
                    .get()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return bitmap
        }
    }
}
