/*
 * Shows brand logos in a RecyclerView, one image per BrandBlock, loaded from its url_imagen
 * through Glide with disk caching, center crop and a colorPrimary placeholder. The
 * BrandBlockAdapter method supplies the list and the listener. It has to run before binding,
 * because the listener is lateinit and onBindViewHolder reads it. The context comes from the
 * parent in onCreateViewHolder and is handed to each bind.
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
import com.caldatra.Clases.BrandBlock
import com.caldatra.Interfaces.OnBrandClick
import com.caldatra.R

class BrandBlockAdapter :
    RecyclerView.Adapter<BrandBlockAdapter.ViewHolder>() {

    /**
     * Keeps the caller's list reference. Changes made to that list later only show up once the
     * adapter is notified, and this adapter never notifies itself.
     */
    var brandBlockList = listOf<BrandBlock>()
    lateinit var listener: OnBrandClick
    lateinit var context : Context

    fun BrandBlockAdapter(brandBlockList : List<BrandBlock>, listener: OnBrandClick){
        this.brandBlockList = brandBlockList
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder { //Aqui se define el layout que se va a usar en cada item
        val layoutInflater = LayoutInflater.from(parent.context)
        this.context = parent.context
        return ViewHolder(layoutInflater.inflate(R.layout.item_brand, parent, false))
    }

    override fun getItemCount() = brandBlockList.size //Numero de elementos del viewholder

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(brandBlockList[position], context)
        holder.setListener(brandBlockList[position], listener)
    }


    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * The cast throws when the holder is created if item_brand has no imgBrand view.
         */
        private val imgBrand = view.findViewById<View>(R.id.imgBrand) as ImageView

        fun bind(item: BrandBlock, context: Context) {

            val options = RequestOptions()
            options.diskCacheStrategy(DiskCacheStrategy.ALL)
            options.centerCrop()
            options.placeholder(R.color.colorPrimary)
            Glide.with(context).load(item.url_imagen).apply(options).into(imgBrand)

        }

        // Intentionally does not register any click handler
        fun setListener(item : BrandBlock, listener: OnBrandClick){
        }



    }


}
