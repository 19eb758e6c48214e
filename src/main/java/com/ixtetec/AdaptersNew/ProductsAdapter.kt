/*
 * Displays a list of product items in a RecyclerView as either a tile grid or a list, showing
 * discount, points, price, installment price, image and a time-limited promotion badge for
 * favorite items. The setup method ProductsAdapter(...) must be called before the list is shown;
 * it stores the items, click listener and display mode, and works out the promotion flag once.
 * onCreateViewHolder picks the layout from the string viewType field, and onBindViewHolder passes
 * the stored options to ViewHolder.bind and wires clicks through setListener. The remaining
 * methods change the shared items list or its addToCatalogue flags and redraw the whole list.
 */
package com.ixtetec.AdaptersNew

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.caldatra.Clases.ItemsCategories
import com.caldatra.Interfaces.OnItemsCategoriesClick
import com.caldatra.R
import com.caldatra.Utils.Utilities
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.roundToInt

class ProductsAdapter : RecyclerView.Adapter<ProductsAdapter.ViewHolder>()  {

    /**
     * Holds the caller's list itself, not a copy, after setup or setItemList, so clear, deleteItem
     * and addItems also change the list the caller passed in.
     */
    var itemsList : MutableList<ItemsCategories> = ArrayList()
    private lateinit var listener : OnItemsCategoriesClick
    private var showAddShopping = false
    /**
     * "MOSAICO" and "LIST" choose the row layout; any other value falls back to the mosaic layout
     * but never gets the carousel width.
     */
    private var viewType = "MOSAICO"
    private lateinit var context : Context

    /**
     * Only the value "DELETE_ITEM" changes anything here: it makes the delete icon visible on
     * every row.
     */
    private var action = ""

    private var withInformation = true
    private var isCarousel = false

    private var showBlackPromotion = false

    /**
     * Acts as the setup call, not a constructor, and must run before the first bind, because
     * listener is lateinit and is first read in onBindViewHolder.
     */
    fun ProductsAdapter(itemsList : List<ItemsCategories>, listener: OnItemsCategoriesClick, showAddShopping:Boolean, isCarousel: Boolean, viewType:String, action:String, withInformation: Boolean) {
        this.itemsList = itemsList as MutableList<ItemsCategories>
        this.listener = listener
        this.showAddShopping = showAddShopping
        this.isCarousel = isCarousel
        this.action = action
        this.viewType = viewType
        this.withInformation = withInformation

        // The fixed date is parsed in the device's default time zone as midnight. The flag is true
        // only while the current time is before that instant, and it is checked once here, so an
        // adapter set up earlier keeps showing the badge until it is set up again.
        val date = "04/12/2021"
        val formatter = SimpleDateFormat("dd/MM/yyyy")
        val newDate: Date = formatter.parse(date)
        val datePromotion: Long = newDate.time
        val currentDate: Long = System.currentTimeMillis()
        showBlackPromotion = currentDate < datePromotion
    }

    /**
     * Rebinds every row so the delete icon appears or disappears under the new action.
     */
    fun changeAction(action:String) {
        this.action = action
        notifyDataSetChanged()
    }

    /**
     * Unlike setItemList, this does not notify the RecyclerView, so the caller must trigger a
     * refresh for the new list to appear.
     */
    fun catalogItemList(itemList : List<ItemsCategories>) {
        this.itemsList = itemList as MutableList<ItemsCategories>
    }

    fun setItemList(itemList : List<ItemsCategories>) {
        this.itemsList = itemList as MutableList<ItemsCategories>
        notifyDataSetChanged()
    }

    fun clear() {
        itemsList.clear()
        notifyDataSetChanged()
    }

    fun deleteItem(item: ItemsCategories) {
        itemsList.remove(item)
        notifyDataSetChanged()
    }

    /**
     * The Int viewType parameter is ignored, so every row in one adapter uses the same layout. The
     * parent's context is saved here for bind and Glide, which works because RecyclerView creates
     * a holder before binding it.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductsAdapter.ViewHolder {
        var holder: ViewHolder
        val inflater = LayoutInflater.from(parent.context)
        context = parent.context


        if (this.viewType == "MOSAICO") {
            val view = inflater.inflate(R.layout.item_products_global, parent, false)
            holder = ViewHolder(view)
        }
        else if (this.viewType == "LIST") {
            val view = inflater.inflate(R.layout.item_products_global_list, parent, false)
            holder = ViewHolder(view)
        }else{
            val view = inflater.inflate(R.layout.item_products_global, parent, false)
            holder = ViewHolder(view)
        }

        return holder
    }

    override fun getItemCount(): Int {
        return itemsList.size
    }

    override fun onBindViewHolder(holder: ProductsAdapter.ViewHolder, position: Int) {
        val categories = itemsList[position]
        holder.bind(categories, context, isCarousel, action, viewType, withInformation, showBlackPromotion)
        holder.setListener(categories, listener)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view){

        //Item Products Global
        val imgItem: ImageView? = view.findViewById(R.id.imgItem)
        val containerProduct: CardView? = view.findViewById(R.id.containerProduct)
        val imgDelete: ImageView? = view.findViewById(R.id.imgDelete)
        val tvBluePoints: TextView? = view.findViewById(R.id.tvBluePoints)
        val tvDiscountItem: TextView? = view.findViewById(R.id.tvDiscountItem)
        val tvProductName: TextView? = view.findViewById(R.id.tvProductName)
        val tvProductPrice: TextView? = view.findViewById(R.id.tvProductPrice)
        val tvProductRealPrice: TextView? = view.findViewById(R.id.tvProductRealPrice)
        val containerInformation: LinearLayout? = view.findViewById(R.id.containerInformation)
        val tvPricePartialy: TextView? = view.findViewById(R.id.tvPricePartialy)
        val imgPromotion: ImageView? = view.findViewById(R.id.imgPromotion)


        fun bind(
            item: ItemsCategories,
            context: Context,
            isCarousel: Boolean,
            action: String,
            viewType: String,
            withInformation: Boolean,
            showBlackPromotion : Boolean
        ) {

            if (containerInformation != null) {
                containerInformation.visibility = if (withInformation) View.VISIBLE else View.GONE
            }

            // The delete icon is optional in the layouts; when shown, its click reports code 2
            // through setListener.
            imgDelete?.visibility = if (action == "DELETE_ITEM") View.VISIBLE else View.GONE

            // The promotion badge shows only when the item is a favorite and the cutoff has not
            // passed. Both layouts must contain imgPromotion, because the !! throws otherwise.
            if (item.isFavorite) {
                if (showBlackPromotion) {
                    imgPromotion!!.visibility = View.VISIBLE
                } else {
                    imgPromotion!!.visibility = View.GONE
                }
            } else {
                imgPromotion!!.visibility = View.GONE
            }

            var showBlue = false
            // bluePoints is a string: an empty value or "0" hides the points, and a non-empty
            // value must parse as an Int or toInt throws NumberFormatException.
            if (item.bluePoints.isNotEmpty() && item.bluePoints.toInt() > 0) {
                tvBluePoints?.visibility = View.VISIBLE
                showBlue = true
            }
            tvBluePoints?.visibility = if (showBlue) View.VISIBLE else View.GONE

            // With no discount, the badge is GONE in LIST mode or when points show, and otherwise
            // INVISIBLE so the tile keeps its space. Any nonzero discount shows the badge and
            // hides the points even if they were just made visible.
            if (item.itemDiscount == 0.0) {
                val valueVisibility = if (viewType == "LIST") View.GONE else if (showBlue) View.GONE else View.INVISIBLE
                tvDiscountItem?.visibility = valueVisibility
            } else {
                tvDiscountItem?.visibility = View.VISIBLE
                tvBluePoints?.visibility = View.GONE
            }

            // Drops a ".0" fraction from the percentage: 15.0 becomes "15%", while 12.5 stays
            // "12.5%".
            val split = item.itemDiscount.toString().split(".")
            val discount = if (split[1] == "0") {
                split[0]
            } else {
                item.itemDiscount.toString()
            }

            tvDiscountItem?.text = "$discount%"

            tvProductPrice?.text = Utilities().shortPriceFormat(item.itemPrice.toFloat())
            tvProductRealPrice?.text = Utilities().shortPriceFormat(item.itemRealPrice.toFloat())
            // ORs in the strike-through flag so the real price is crossed out while keeping its
            // other paint flags.
            tvProductRealPrice?.paintFlags = tvProductRealPrice?.paintFlags?.or(Paint.STRIKE_THRU_TEXT_FLAG)!!

            tvProductName?.text = item.itemDescription

            // The installment amount is shown with the fixed " quincenales" suffix after the short
            // price format.
            tvPricePartialy?.text = Utilities().shortPriceFormat(item.itemAmount.toFloat()) + " quincenales"

            imgItem?.let {
                Glide.with(context)
                        .load(item.itemUrlPicture)
                        .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                        .centerCrop()
                        .centerInside()
                        .fitCenter()
                        .placeholder(R.drawable.ic_placeholdershoes)
                        .into(imgItem)
            }

            // The crossed-out real price shows only for a positive discount, so a negative
            // discount shows the badge but hides the real price.
            tvProductRealPrice!!.visibility = if (item.itemDiscount > 0) View.VISIBLE else View.GONE

            // In carousel mosaic mode the card width is picked by exact density match, in dp times
            // density. For example, density 2.0 gives 195 * 2 = 390 px, and an unlisted density
            // such as 2.625 gives 200 * 2.625 = 525 px.
            if (viewType == "MOSAICO" && isCarousel) {
                val scale = context.resources.displayMetrics.density
                var widthFloat = 230 * scale
                widthFloat = when (scale) {
                    1.75f -> 205 * scale
                    1.5f -> 220 * scale
                    1.0f -> 230 * scale
                    0.75f -> 240 * scale
                    else -> when (scale) {
                        2.0f -> 195 * scale
                        3.0f -> 175 * scale
                        else -> when (scale) {
                            4.0f -> 170 * scale
                            else -> 200 * scale
                        }
                    }
                }

                val width = widthFloat.roundToInt()
                // Only the width is changed on the existing layout params, so the card must
                // already have params from inflation.
                containerProduct?.layoutParams?.let {
                    it.width = width
                }
            }
        }


        /**
         * Tapping the image or the card reports code 1, and the delete icon reports code 2, each
         * with the bound item.
         */
        fun setListener(item: ItemsCategories, listener: OnItemsCategoriesClick) {
            imgItem?.setOnClickListener {
                listener.onItemsCategoriesClick(item, 1)
            }
            containerProduct?.setOnClickListener {
                listener.onItemsCategoriesClick(item, 1)
            }
            imgDelete?.setOnClickListener {
                listener.onItemsCategoriesClick(item, 2)
            }
        }
    }

    /**
     * Appends to the same shared list without checking for duplicates, then redraws everything.
     */
    fun addItems(itemsList : List<ItemsCategories>) {
        this.itemsList.addAll(itemsList)
        notifyDataSetChanged()
    }

    /**
     * Clears the catalogue selection on every item and redraws, so getCountProducts then returns
     * 0.
     */
    fun unselectedAddToCatalogue() {
        for (items in itemsList) {
            items.addToCatalogue = false
        }
        notifyDataSetChanged()
    }

    /**
     * Counts the items whose addToCatalogue is true, e.g. 2 of 5 flagged gives 2.
     */
    fun getCountProducts(): Int {
        var count = 0
        for (items in itemsList) {
            if (items.addToCatalogue) {
                count += 1
            }
        }
        return count
    }

}
