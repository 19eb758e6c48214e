/*
 * Lists search results and reports clicks with a code that tells brands apart from every other
 * type. Product entries, or entries with no type, show a name, a price and the first photo's
 * thumbnail; other entries show a blank row. After construction the SearchProductsAdapter method
 * must be called to set the list and listener before binding. The context saved in
 * onCreateViewHolder is what bind uses for Glide loads, string resources and the styled price
 * spans.
 */
package com.caldatra.Adapters

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.caldatra.Interfaces.OnSearchFilterClick
import com.caldatra.Network.CategoryItemResponse
import com.caldatra.R
import com.caldatra.Utils.Utilities

class SearchProductsAdapter() :
    RecyclerView.Adapter<SearchProductsAdapter.ViewHolder>() {

    private var productList: List<CategoryItemResponse> = ArrayList()
    private lateinit var listener: OnSearchFilterClick
    private lateinit var context: Context

    /**
     * Stores the given list and listener as they are and triggers no refresh, so the caller must
     * notify the adapter if the data changes after rows are bound.
     */
    fun SearchProductsAdapter(
        productList: List<CategoryItemResponse>,
        listener: OnSearchFilterClick
    ) {
        this.productList = productList
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        context = parent.context
        return ViewHolder(
            layoutInflater.inflate(
                R.layout.item_search_product,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return productList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val itemPosition = productList[position]
        holder.bind(itemPosition, context)
        holder.setListener(itemPosition, listener)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private var llItemContainer: LinearLayout = view.findViewById(R.id.llItemContainer)
        private var imgProduct: ImageView = view.findViewById(R.id.imgProduct)
        private var tvName: TextView = view.findViewById(R.id.tvName)
        private var tvPrice: TextView = view.findViewById(R.id.tvPrice)

        fun bind(productItem: CategoryItemResponse, context: Context) {
            //Solo se cargan los datos si el elemento no tiene tipo o es un producto
            if (productItem.type == null || productItem.type == "product") {
                tvName.text = productItem.name
                try {
                    // When detail is present, its title replaces the name even if that title is
                    // null. Any exception thrown here is printed, and the name set above stays in
                    // place.
                    if (productItem.detail != null) {
                        tvName.text = productItem.detail?.title
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

                // Only a percentage of exactly 0.0 shows a single price. Otherwise the sale price
                // is price minus savingPrice. For example, price 100 and savingPrice 25 give 75 in
                // the secondary style, then four spaces, then 100 struck through, each number
                // passed through numberFormat.
                if (productItem.percentagePrice == 0.0) {
                    tvPrice.text = Utilities().numberFormat(productItem.price.toFloat())
                } else {
                    tvPrice.text = TextUtils.concat(
                        Utilities().generateSpannableSecondary(
                            context,
                            Utilities().numberFormat(productItem.price.toFloat() - productItem.savingPrice.toFloat()) + "    "
                        ),
                        Utilities().generateSpannableBlackStrike(
                            context,
                            Utilities().numberFormat(productItem.price.toFloat())
                        )
                    )
                }

                // Caches both the source and the transformed images on disk, and scales the
                // thumbnail to fit inside the ImageView.
                val requestOptions = RequestOptions().apply {
                    diskCacheStrategy(DiskCacheStrategy.ALL)
                    fitCenter()
                }
                // The URL is the thumbs base string plus the first photo's description. A null or
                // empty photo list leaves the image cleared.
                val firstPhoto = productItem.photos?.firstOrNull()
                if (firstPhoto == null) {
                    Glide.with(context).clear(imgProduct)
                } else {
                    Glide.with(context)
                        .load(context.getString(R.string.picturesThumbsUrl) + firstPhoto.description)
                        .apply(requestOptions)
                        .into(imgProduct)
                }
            } else {
                // Rows are recycled, so entries that are not products must clear the text and the
                // image. Otherwise they would show the previous item's data.
                tvName.text = ""
                tvPrice.text = ""
                Glide.with(context).clear(imgProduct)
            }

        }

        fun setListener(productItem: CategoryItemResponse, listener: OnSearchFilterClick) {
            llItemContainer.setOnClickListener {
                // A brand reports code 1. Every other type reports 2, including null and
                // "product".
                if (productItem.type != null && productItem.type == "brand") {
                    listener.onSearchFilterClick(productItem, 1)
                } else {
                    listener.onSearchFilterClick(productItem, 2)
                }
            }
        }
    }
}
