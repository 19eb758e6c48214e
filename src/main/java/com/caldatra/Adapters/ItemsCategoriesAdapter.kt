/*
 * Shows a list of ItemsCategories products in a RecyclerView, using one of three row layouts
 * picked by the viewType string: "MOSAICO", "LIST", or anything else for the grid layout. Callers
 * set the list, listener and display flags through the ItemsCategoriesAdapter member function or
 * the public fields. Because listener is lateinit, it must be assigned before any row is bound.
 * The action string decides whether rows show the catalogue checkbox or the delete button. Row
 * clicks go back to the listener as codes 1, 2 or 3.
 */
package com.caldatra.Adapters

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.caldatra.Clases.ItemsCategories
import com.caldatra.Interfaces.OnItemsCategoriesClick
import com.caldatra.R
import com.caldatra.Utils.Utilities

class ItemsCategoriesAdapter() : RecyclerView.Adapter<ItemsCategoriesAdapter.ViewHolder>() {
    var itemsList: MutableList<ItemsCategories> = mutableListOf<ItemsCategories>()
    lateinit var listener: OnItemsCategoriesClick
    lateinit var context: Context
    var showAddShopping: Boolean = false
    var isCarousel = false
    var action = ""
    var viewType = "MOSAICO"

    /**
     * This is an ordinary member function, not a constructor, so it must be called on an existing
     * adapter. It replaces every setting at once but does not notify, so rows already on screen
     * keep their old look until the next refresh.
     */
    fun ItemsCategoriesAdapter(
        itemsList: MutableList<ItemsCategories>,
        listener: OnItemsCategoriesClick,
        showAddShopping: Boolean,
        isCarousel: Boolean,
        viewType: String,
        action: String
    ) {
        this.itemsList = itemsList
        this.listener = listener
        this.showAddShopping = showAddShopping
        this.isCarousel = isCarousel
        this.action = action
        this.viewType = viewType
    }

    fun changeAction(action: String) {
        this.action = action
        notifyDataSetChanged()
    }

    /**
     * Unlike setItemList, this swaps the list without notifying, so the RecyclerView may keep
     * showing stale rows until something else triggers a refresh.
     */
    fun catalogItemList(itemList: MutableList<ItemsCategories>) {
        this.itemsList = itemList
    }

    fun setItemList(itemList: MutableList<ItemsCategories>) {
        this.itemsList = itemList
        this.notifyDataSetChanged()
    }

    /**
     * The list is cleared in place, so a list the caller passed to setItemList or catalogItemList
     * is emptied too, because the same reference is kept.
     */
    fun clear() {
        itemsList.clear()
        notifyDataSetChanged()
    }

    /**
     * remove uses equals and drops only the first match. The adapter still refreshes even when
     * nothing was removed.
     */
    fun deleteItem(item: ItemsCategories) {
        itemsList.remove(item)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        var holder: ViewHolder? = null

        // The context saved here is read in onBindViewHolder, which always runs after at least one
        // holder has been created.
        context = parent.context

        // The branch follows the adapter's string field, not the Int parameter. Since
        // getItemViewType is not overridden, all rows share one layout, and changing viewType
        // later affects only holders created afterwards.
        when (this.viewType) {
            "MOSAICO" -> {
                val view = inflater.inflate(R.layout.item_categoryexplorer_standar, parent, false)
                holder = ViewHolder(view)
            }
            "LIST" -> {
                val view = inflater.inflate(R.layout.item_categoryexplorer_list, parent, false)
                holder = ViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.item_categoryexplorer_grid, parent, false)
                holder = ViewHolder(view)
            }
        }
        // Every branch assigns holder, so this non-null assertion cannot fail.
        return holder!!
    }

    override fun getItemCount(): Int {
        return itemsList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = itemsList.get(position)

        holder.bind(item, context, isCarousel, action, this.viewType)
        holder.setListener(item, listener)
    }

    fun addItems(itemsList: List<ItemsCategories>) {
        this.itemsList.addAll(itemsList)
        this.notifyDataSetChanged()
    }

    /**
     * Clears every catalogue selection and redraws, so all checkboxes show unchecked.
     */
    fun unselectedAddToCatalogue() {
        itemsList.forEach {
            it.addToCatalogue = false
        }
        this.notifyDataSetChanged()
    }

    /**
     * Counts the items the user has ticked for the catalogue.
     */
    fun getCountProducts(): Int {
        return itemsList.count {
            it.addToCatalogue
        }
    }

    /**
     * findViewById returns null when the inflated layout lacks an id, which is why bind reaches
     * these fields through safe calls.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvDiscountItem =
            view.findViewById<TextView>(R.id.tvDiscountItem)
        val imgItem = view.findViewById<ImageView>(R.id.imgItem)
        val imgDelete = view.findViewById<ImageButton>(R.id.imgDelete)
        val tvGenderItem = view.findViewById<TextView>(R.id.tvGenderItem)
        val tvBrandItem = view.findViewById<TextView>(R.id.tvBrandItem)
        val tvItemDescription =
            view.findViewById<TextView>(R.id.tvItemDescription)
        val tvItemSKU = view.findViewById<TextView>(R.id.tvItemSKU)
        val tvPrice = view.findViewById<TextView>(R.id.tvPrice)
        val tvCreditPrice = view.findViewById<TextView>(R.id.tvCreditPrice)
        val tvBluePoints = view.findViewById<TextView>(R.id.tvBluePoints)
        val cbAddToCatalogue = view.findViewById<CheckBox>(R.id.cbAddToCatalogue)
        val containerProduct = view.findViewById<View>(R.id.container)
        /**
         * Every layout this holder inflates must contain containerInfo as a LinearLayout, because
         * this non-null cast throws otherwise.
         */
        val containerInfo = view.findViewById<View>(R.id.containerInfo) as LinearLayout

        fun bind(item: ItemsCategories, context: Context, isCarousel: Boolean, action: String, viewType: String) {
            // The checked state is restored from the model on every bind, because a recycled
            // holder would otherwise keep the previous item's tick.
            cbAddToCatalogue?.isChecked = item.addToCatalogue
            cbAddToCatalogue?.visibility = if (action == "ADD_TO_CATALOGUE") View.VISIBLE else View.GONE
            imgDelete?.visibility = if (action == "DELETE_ITEM") View.VISIBLE else View.GONE
            tvDiscountItem?.visibility = if (item.itemDiscount == 0.0) View.GONE else View.VISIBLE

            // Show the discount without decimals when the fractional part is zero
            val porcentajeParts = item.itemDiscount.toString().split(".")
            // For example, 15.0 becomes "15.0", splits into ["15","0"] and shows as "15", while
            // 12.5 stays "12.5".
            val porcentaje = if (porcentajeParts[1] == "0") porcentajeParts[0] else item.itemDiscount.toString()

            tvBrandItem?.text = item.itemBrand
            tvGenderItem?.text = item.shortDescription
            tvItemDescription?.text = item.itemDescription
            tvItemSKU?.text = item.itemSKU
            tvDiscountItem?.text = "${porcentaje}%"

            // With no discount only the sale price is shown. Otherwise the sale price is followed
            // by a separator and the struck-through real price.
            if (item.itemDiscount == 0.0) {
                tvPrice?.text = TextUtils.concat(
                    Utilities().generateSpannableBlue(context, Utilities().numberFormat(item.itemPrice.toFloat()))
                )
            } else {
                tvPrice?.text = TextUtils.concat(
                    Utilities().generateSpannableBlue(context, Utilities().numberFormat(item.itemPrice.toFloat())),
                    Utilities().generateSpannableGrayLineTrough(context, " - "),
                    Utilities().generateSpannableBlackStrike(context, Utilities().numberFormat(item.itemRealPrice.toFloat()))
                )
            }

            // Mosaic rows show "N quincenales" and list rows show "Desde N quincenales". The grid
            // branch leaves tvCreditPrice as the layout defines it.
            if (viewType == "MOSAICO") {
                tvCreditPrice?.text = "${Utilities().numberFormat(item.itemAmount.toFloat())} quincenales"
                if (isCarousel) {
                    // The existing layoutParams object is changed in place, and 550 is in pixels.
                    val params = containerProduct?.layoutParams
                    params?.width = 550
                }

                if (item.bluePoints.isNullOrEmpty()) {
                    tvBluePoints?.visibility = View.GONE
                } else {
                    // In mosaic rows the points label goes on a second line. The other layouts
                    // show only the raw value.
                    tvBluePoints?.text = "${item.bluePoints}\npuntos"
                    tvBluePoints?.visibility = View.VISIBLE
                }
            } else if (viewType == "LIST") {
                tvCreditPrice?.text = "Desde ${Utilities().numberFormat(item.itemAmount.toFloat())} quincenales"

                if (item.bluePoints.isNullOrEmpty()) {
                    tvBluePoints?.visibility = View.GONE
                } else {
                    tvBluePoints?.text = item.bluePoints
                    tvBluePoints?.visibility = View.VISIBLE
                }
            } else {
                if (item.bluePoints.isNullOrEmpty()) {
                    tvBluePoints?.visibility = View.GONE
                } else {
                    tvBluePoints?.text = item.bluePoints
                    tvBluePoints?.visibility = View.VISIBLE
                }
            }

            if (imgItem != null) {
                val options = RequestOptions()
                // DiskCacheStrategy.ALL keeps both the downloaded image and its resized versions
                // on disk. The placeholder shows while loading.
                options.diskCacheStrategy(DiskCacheStrategy.ALL)
                Glide.with(context)
                        .load(item.itemUrlPicture)
                        .placeholder(R.drawable.ic_placeholdershoes)
                        .apply(options)
                        .into(imgItem)
            }
        }

        /**
         * Code 1 means open the item, from either the image or the container. Code 2 means the
         * catalogue checkbox and code 3 means delete. Listeners are reattached on each bind, so a
         * recycled holder always reports the item it currently shows.
         */
        fun setListener(item: ItemsCategories, listener: OnItemsCategoriesClick) {
            imgItem?.setOnClickListener {
                listener.onItemsCategoriesClick(item, 1)
            }
            containerProduct?.setOnClickListener {
                listener.onItemsCategoriesClick(item, 1)
            }
            cbAddToCatalogue?.setOnClickListener {
                listener.onItemsCategoriesClick(item, 2)
            }
            imgDelete?.setOnClickListener {
                listener.onItemsCategoriesClick(item, 3)
            }
        }
    }
}
