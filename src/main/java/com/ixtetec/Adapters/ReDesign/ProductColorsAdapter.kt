/*
 * Shows a row of color-variant thumbnails loaded by URL with Glide and draws one of them as
 * selected. The owner calls ProductColorsAdapter to supply the URLs and the click listener before
 * the list binds. It calls changeSelected to move the highlight, and auxItem holds the selected
 * index that each bind compares against.
 */
package com.ixtetec.Adapters.ReDesign

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.caldatra.Interfaces.OnGeneralItemClick
import com.caldatra.R
import com.makeramen.roundedimageview.RoundedImageView

class ProductColorsAdapter : RecyclerView.Adapter<ProductColorsAdapter.ViewHolder>() {

    // Atributes
    var imagesItem: List<String> = ArrayList()
    private lateinit var listener: OnGeneralItemClick
    private lateinit var context: Context
    /**
     * Index of the highlighted thumbnail; it starts at 0, so the first item shows as selected
     * until changeSelected is called.
     */
    private var auxItem: Int = 0

    fun setAuxItem(auxItem: Int) {
        this.auxItem = auxItem
    }

    fun getAuxItem(): Int {
        return auxItem
    }

    // Methods
    fun ProductColorsAdapter(imagesItem: List<String>, listener: OnGeneralItemClick) {
        this.imagesItem = imagesItem
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var holder: ViewHolder? = null
        val layoutInflater = LayoutInflater.from(parent.context)
        // Kept for the Glide call in bind; RecyclerView creates a holder before binding it, so
        // context is set by then.
        this.context = parent.context
        val view = layoutInflater.inflate(R.layout.item_color_image, parent, false)
        holder = ViewHolder(view)
        return holder
    }

    override fun getItemCount(): Int {
        if (imagesItem.isNullOrEmpty()) {
            return 0
        }
        return imagesItem.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val itemCheckout = imagesItem.get(position)

        // flag ends true only for the selected row: with auxItem 2, rows 0, 1, 3 and 4 get the
        // unselected background and row 2 gets the selected one.
        var flag = false
        for (i in imagesItem) {
            if (position == this.auxItem) {
                flag = true
            }
        }
        holder.bind(itemCheckout, listener, context, flag)
    }

    fun changeSelected(position: Int) {
        setAuxItem(position)
        // Rebinding every row also switches the previously selected row back to the unselected
        // background.
        notifyDataSetChanged()
    }

    // View Class
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val productColor: RoundedImageView = view.findViewById(R.id.productColor)

        fun bind(item: String, listener: OnGeneralItemClick, context: Context, selected: Boolean) {

            val backgroundToSet =
                if (selected) R.drawable.color_variant_selected else R.drawable.color_variant_unselected

            val options = RequestOptions()
            options.diskCacheStrategy(DiskCacheStrategy.ALL)
            options.centerCrop()
            options.placeholder(R.color.colorPrimary)
            Glide.with(context)
                .load(item)
                .apply(options)
                .centerCrop()
                .centerInside()
                .fitCenter()
                .placeholder(R.drawable.ic_placeholdershoes)
                .into(productColor)

            productColor.setOnClickListener {
                // Reports the position the holder has when clicked, with 200 as the second
                // argument.
                listener.onGeneralItemClick(position, 200)
            }
            productColor.setBackgroundResource(backgroundToSet)
        }

    }
}
