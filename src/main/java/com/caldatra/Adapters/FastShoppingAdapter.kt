/*
 * Shows cart products in a RecyclerView, one row per ProductsCart with brand, description, code,
 * size and a photo, each label built from a gray caption and a black value. Items arrive through
 * the FastShoppingAdapter method. Two paths share each holder's ImageView: a background thread
 * fetches the bitmap to resize the view when the image is taller than wide, while a Handler loads
 * the photo into the view after a delay.
 */
package com.caldatra.Adapters

import android.content.Context
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.caldatra.Network.ProductsCart
import com.caldatra.R
import com.caldatra.Utils.Utilities

class FastShoppingAdapter : RecyclerView.Adapter<FastShoppingAdapter.ViewHolder>() {
    var itemList: MutableList<ProductsCart> = mutableListOf()
    lateinit var context: Context

    /**
     * A plain method, not a constructor, so the list must be set through it after construction;
     * the reference is held as given.
     */
    fun FastShoppingAdapter(itemList: MutableList<ProductsCart>) {
        this.itemList = itemList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Cached here because bind needs a Context; onBindViewHolder depends on this having run
        // first.
        context = parent.context
        val view = inflater.inflate(R.layout.item_fast_shopping, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(itemList[position], context)
    }

    override fun getItemCount() = itemList.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val tvBrandProduct: TextView = view.findViewById(R.id.tvBrandProduct)
        private val tvProductDescription: TextView = view.findViewById(R.id.tvProductDesc)
        private val tvProductCode: TextView = view.findViewById(R.id.tvProductCode)
        private val tvProductSize: TextView = view.findViewById(R.id.tvProductSize)
        private val imgProduct: ImageView = view.findViewById(R.id.imgProduct)
        private val loadHandler = Handler()

        fun bind(item: ProductsCart, context: Context) {
            tvBrandProduct.text = TextUtils.concat(
                Utilities().generateSpannableGray(context,"Marca: "),
                Utilities().generateSpannableBlack(context, item.brand!!.name!!)
            )

            tvProductDescription.text = TextUtils.concat(
                Utilities().generateSpannableGray(context,"Descripción: "),
                Utilities().generateSpannableBlack(context, item.name)
            )

            tvProductCode.text = TextUtils.concat(
                Utilities().generateSpannableGray(context,"Código: "),
                Utilities().generateSpannableBlack(context, item.code)
            )

            // The raw selected size is the default label, replaced below only when a matching
            // measurement is found.
            var size = item.selection!!.size.toString()

            // Show the measurement that matches the selected size, when both lists are present
            if(item.measurements.isNullOrEmpty().not() && item.sizes.isNullOrEmpty().not()) {
                var sizeInt = item.selection!!.size.toString().split(".")

                // Drops a zero fraction so the value can match an entry in sizes: a size printed
                // as 27.0 becomes 27, while 27.5 stays 27.5.
                val finalSize = if(sizeInt[1].toInt() == 0){
                    sizeInt[0]
                } else{
                    item.selection!!.size.toString()
                }

                // Every matching index is applied, so the last match wins; an index past the end
                // of measurements is swallowed by the empty catch and keeps the earlier label.
                item.sizes!!.forEachIndexed { index, s ->
                    if(s == finalSize){
                        try {
                            size = item.measurements[index]
                        } catch (e: Exception) {}
                    }
                }
            }

            tvProductSize.text = TextUtils.concat(
                Utilities().generateSpannableGray(context,"Talla: "),
                Utilities().generateSpannableBlack(context, size)
            )

            // Only the first photo is used, its description appended to the base URL string
            // resource.
            val finalUrl = context.getString(R.string.picturesBaseUrl) + item.photos[0].description

            // setOrientation blocks on a Glide download, so it runs off the main thread.
            Thread {
                try {
                    setOrientation(context, finalUrl, imgProduct)
                } catch (e: Exception){ e.printStackTrace() }
            }.start()

            // Cancels a load still pending from an earlier bind of this recycled holder, so the
            // view ends up with the current item's photo.
            loadHandler.removeCallbacksAndMessages(null)
            loadHandler.postDelayed({
                val options = RequestOptions()
                options.diskCacheStrategy(DiskCacheStrategy.ALL)
                options.centerCrop()
                Glide.with(context)
                    .load(finalUrl)
                    .apply(options)
                    .into(imgProduct)
            }, 500)
        }

        /**
         * Downloads the bitmap synchronously, reads its size, then releases it; for a portrait
         * image the view's width and height are set to the bitmap's pixel size, posted to the UI
         * thread. Landscape or square images leave the layout unchanged.
         */
        private fun setOrientation(context: Context, finalUrl: String, imgItem: ImageView) {
            try {
                val target = Glide.with(context)
                    .asBitmap()
                    .load(finalUrl)
                    .submit()
                val bmp = target.get()
                val bmpHeight = bmp.height
                val bmpWidth = bmp.width
                Glide.with(context).clear(target)

                if (bmpHeight > bmpWidth) {
                    imgItem.post {
                        imgItem.layoutParams.height = bmpHeight
                        imgItem.layoutParams.width = bmpWidth
                        imgItem.requestLayout()
                    }
                }
            } catch (e: Exception){
                e.printStackTrace()
            }
        }
    }
}
