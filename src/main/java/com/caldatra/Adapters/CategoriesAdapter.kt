/*
 * Lists menu categories in a RecyclerView, with the row layout chosen by an option value passed to
 * the setup method. When an item has an image, a worker thread fetches it as a bitmap through
 * Glide and the binding thread shows it 1000 ms later if it is ready and the holder still shows
 * that item; with no image a fallback layout is shown instead. Option 1 shows the plain
 * description and hides the thumbnail, while any other value shows the description with a
 * formatted count and loads the thumbnail. All three tap targets send the item to
 * OnCategorieClick.
 */
package com.caldatra.Adapters

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import java.util.concurrent.atomic.AtomicReference

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.caldatra.Interfaces.OnCategorieClick
import com.caldatra.Network.MenuResponse
import com.caldatra.R
import com.caldatra.Utils.Utilities

class CategoriesAdapter : RecyclerView.Adapter<CategoriesAdapter.ViewHolder>(){
    private lateinit var context: Context
    private lateinit var listener: OnCategorieClick
    /**
     * Defaults to 0, so without setup rows take the count-and-thumbnail branch.
     */
    private var option: Int = 0
    private var categoriesList: MutableList<MenuResponse> = ArrayList()

    // Sets the adapter's data and click listener after construction
    fun CategoriesAdapter(categoriesList: MutableList<MenuResponse>, listener: OnCategorieClick, option: Int) {
        this.categoriesList = categoriesList
        this.listener = listener
        this.option = option
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * These are non-null, so the layout must contain every id or holder creation throws.
         */
        val imgCategorie: ImageView = view.findViewById(R.id.imgCategorie)
        val imgGoCategorie: ImageView = view.findViewById(R.id.imgGoCategorie)
        val imgAction: ImageView = view.findViewById(R.id.imgAction)
        val tvCategorieName: TextView = view.findViewById(R.id.tvCategorieName)
        val rlHeader: RelativeLayout = view.findViewById(R.id.rlHeader)
        val itemLinear: LinearLayout = view.findViewById(R.id.itemLinear)
        val linearLayout: LinearLayout = view.findViewById(R.id.linearLayout)

        @SuppressLint("CheckResult")
        fun bindHeader(item: MenuResponse, context: Context, option: Int) {
            val requestOptions = RequestOptions()
            requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL)
            // The tag records which item this holder shows, letting the delayed callback detect
            // that the holder was rebound meanwhile.
            imgAction.tag = item

            // Covers both null and "": the image view is hidden and linearLayout shown in its
            // place.
            if (item.image.isNullOrEmpty()) {
                imgAction.visibility = View.GONE
                linearLayout.visibility = View.VISIBLE

            } else {
                imgAction.visibility = View.VISIBLE
                linearLayout.visibility = View.GONE

                // Hands the bitmap from the worker thread to the handler callback; it stays null
                // if loading fails or has not finished.
                val orientationImg = AtomicReference<Bitmap?>(null)

                // Loads the bitmap in the background and shows it after a fixed delay
                val thread = Thread {

                    try {
                        // The full URL is the picturesThumbsUrl string followed by the item's
                        // image path.
                        orientationImg.set(setOrientation(context, context.getString(R.string.picturesThumbsUrl) + item.image!!))

                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }

                }
                // A new thread is started for each bind of an item with an image.
                thread.start()

                // Handler() uses the binding thread's looper, so the Glide call runs back on that
                // thread. The bitmap is shown only if the load has finished within 1000 ms; a
                // later result is not displayed, nor is one for an item this holder no longer shows.
                val handler = Handler()
                handler.postDelayed({
                    if (imgAction.tag === item && orientationImg.get() != null) {
                        Glide.with(context)
                            .load(orientationImg.get())
                            .apply(requestOptions)
                            .into(imgAction)

                    }
                }, 1000)
            }

            // Used below as the prefix for the thumbnail URL, the same prefix as the background
            // load.
            val thumbUrl = context.getString(R.string.picturesThumbsUrl)
            // Option 1 is the only value that takes the plain branch; any other value takes the
            // count branch.
            if(option == 1) {
                tvCategorieName.text = item.description
                imgCategorie.visibility = View.GONE
            } else {
                // For description "Drinks" the text is "Drinks (" in black, then
                // numberFormat(count) in secondary bold, then ")" in black; a null description
                // throws here.
                tvCategorieName.text = TextUtils.concat(
                    Utilities().generateSpannableBlack(context, item.description!! + " ("),
                    Utilities().generateSpannableSecondaryBold(context, Utilities().numberFormat(item.count)),
                    Utilities().generateSpannableBlack(context, ")")
                )
                Glide.with(context)
                    .load(thumbUrl + item.image)
                    .apply(requestOptions)
                    .into(imgCategorie)
            }

        }

        // Synchronously fetches the image as a bitmap; returns null on failure
        private fun setOrientation(context: Context, finalUrl: String): Bitmap? {
            var bitmap: Bitmap?
            try {
                // submit().get() blocks until the load completes, which is why it is called only
                // from the worker thread.
                bitmap = Glide.with(context)
                    .asBitmap()
                    .load(finalUrl)
                    .submit()
                    .get()
            } catch (e: Exception) {
                e.printStackTrace()
                bitmap = null
            }
            return bitmap
        }

        fun setListener(item: MenuResponse, listener: OnCategorieClick) {
            // All three areas report the same item, so any of them opens the category.
            imgGoCategorie.setOnClickListener { listener.onCategorieClick(item) }
            itemLinear.setOnClickListener { listener.onCategorieClick(item) }
            rlHeader.setOnClickListener { listener.onCategorieClick(item) }
        }

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // Captured here because bindHeader needs it; RecyclerView always creates a holder before
        // binding it, so it is set in time.
        context = parent.context
        return ViewHolder(layoutInflater.inflate(R.layout.item_categories, parent, false))
    }

    override fun getItemCount(): Int {
        return categoriesList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = categoriesList[position]
        holder.bindHeader(item, context, option)
        holder.setListener(item, listener)

    }
}
