/*
 * Shows the shopping cart as a RecyclerView list, one row per ProductsCart, with quantity, size, a
 * struck-through full price, a subtotal, an optional discount badge and a thumbnail. The method
 * named ShoppingBagAdapter is a plain method, not a constructor, and must run before the first
 * bind, since listener is lateinit and read in onBindViewHolder. onCreateViewHolder stores the
 * parent's context, which onBindViewHolder passes to each bind. bind fills the row from the item,
 * and setListener then points the row's buttons at the shared listener with an action code.
 */
package com.ixtetec.Adapters.ReDesign

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.caldatra.Interfaces.OnItemShoppingCartClick
import com.caldatra.Network.ProductsCart
import com.caldatra.R
import com.caldatra.Utils.Utilities

class ShoppingBagAdapter : RecyclerView.Adapter<ShoppingBagAdapter.ViewHolder>()
{
    /**
     * An empty default makes getItemCount return 0 until the setup method supplies items.
     */
    var itemList: List<ProductsCart>  = ArrayList()
    lateinit var listener: OnItemShoppingCartClick
    /**
     * bind reacts only to 1 and 2; any other value leaves the delete option's visibility as the
     * recycled row last had it.
     */
    var stepCheckout = 0
    lateinit var context: Context

    // Sets the cart items, the click listener and the current checkout step
    fun ShoppingBagAdapter(itemList: List<ProductsCart>, listener: OnItemShoppingCartClick, stepCheckout:Int) {
        this.itemList = itemList
        this.listener = listener
        this.stepCheckout = stepCheckout
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShoppingBagAdapter.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val context = parent.context
        // Kept on the adapter because onBindViewHolder hands it to bind; it holds the context of
        // the most recent parent inflated into.
        this.context = context
        return ShoppingBagAdapter.ViewHolder(layoutInflater.inflate(R.layout.item_product_cart, parent, false))
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onBindViewHolder(holder: ShoppingBagAdapter.ViewHolder, position: Int) {
        val item = itemList[position]
        holder.bind(item, context, stepCheckout)
        // Listeners are set again on every bind so a recycled row reports its current item, not
        // the one it showed before.
        holder.setListener(item, listener)
    }


    class ViewHolder(view: View):  RecyclerView.ViewHolder(view)
    {
        val tvProductCode               : TextView          = view.findViewById(R.id.tvProductCode)
        val tvProductName               : TextView          = view.findViewById(R.id.tvProductName)
        val tvProductQuantity           : TextView          = view.findViewById(R.id.tvProductQuantity)
        val tvProductSize               : TextView          = view.findViewById(R.id.tvProductSize)
        val tvRealPrice                 : TextView          = view.findViewById(R.id.tvRealPrice)
        val tvAvailableQuantity         : TextView          = view.findViewById(R.id.tvAvailableQuantity)
        val imgProduct                  : ImageView         = view.findViewById(R.id.imgProduct)
        val cointainerDiscount          : RelativeLayout    = view.findViewById(R.id.cointainerDiscount)
        val tvProductPercentajeDiscount : TextView          = view.findViewById(R.id.tvProductPercentajeDiscount)
        val tvProductSubtotal           : TextView          = view.findViewById(R.id.tvProductSubtotal)
        val btnMinus                    : ImageView         = view.findViewById(R.id.btnMinus)
        val btnPlus                     : ImageView         = view.findViewById(R.id.btnPlus)
        val tvDeleteItem                : TextView          = view.findViewById(R.id.tvDeleteItem)

        fun bind(item: ProductsCart, context: Context, stepCheckout: Int)
        {
            // The delete option is shown only in the first checkout step
            when(stepCheckout)
            {
                1 ->
                {
                    tvDeleteItem.visibility = View.VISIBLE
                }
                2 ->
                {
                    tvDeleteItem.visibility = View.GONE
                }
            }

            tvProductCode.text      = "Código: " +  item.code

            tvProductName.text          = item.name
            // selection must be non-null for every cart item; each !! here throws a
            // NullPointerException otherwise.
            tvProductQuantity.text      = item.selection!!.quantity.toString()
            tvProductSize.text          = item.selection!!.size.toString()
            // Full price times quantity, e.g. price 500 and quantity 2 format as 1000.
            tvRealPrice.text            = Utilities().shortPriceFormat(item.price * item.selection!!.quantity)

            // The strike flag is OR'd into the existing paint flags so the other flags stay set.
            tvRealPrice.setPaintFlags(tvRealPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG)

            tvAvailableQuantity.text = item.selectorQuantity.size.toString() + " disponibles"

            // Keeps only the integer part of the percentage by splitting its string form at the
            // dot, e.g. 15.0 gives "15" and the label "-15%".
            val percentagePriceNumber: List<String> = item.percentagePrice.toString().split(".")
            if (percentagePriceNumber.isNotEmpty())
                tvProductPercentajeDiscount.text = "-"+percentagePriceNumber[0]+"%"
            else
                tvProductPercentajeDiscount.text = "-"+item.percentagePrice.toString()+"%"


            // The availability hint hides once 10 or more quantities are selectable, e.g. 12
            // entries hide it, while 3 show "3 disponibles".
            if (item.selectorQuantity.size >= 10)
                tvAvailableQuantity.visibility = View.GONE
            else
                tvAvailableQuantity.visibility = View.VISIBLE

            // A positive discountPrice makes the subtotal discountPrice times quantity and shows
            // the discount container, e.g. 400 × 2 = 800 beside the struck 1000; otherwise the
            // subtotal equals the full price total and the container is hidden.
            if (item.discountPrice > 0f) {
                tvProductSubtotal.text = Utilities().shortPriceFormat(item.discountPrice * item.selection!!.quantity)
                cointainerDiscount.visibility = View.VISIBLE
            }
            else {
                tvProductSubtotal.text = Utilities().shortPriceFormat(item.price * item.selection!!.quantity)
                cointainerDiscount.visibility = View.GONE
            }

            // The thumbnail address is the picturesThumbsUrl string resource followed by the first
            // photo's description; with no photos the address is empty.
            val urlImg = if (item.photos.isNotEmpty())
                context.getString(R.string.picturesThumbsUrl) + item.photos[0].description
            else
                ""


            val options = RequestOptions()
            // DiskCacheStrategy.ALL keeps both the downloaded image and its resized form in
            // Glide's disk cache.
            options.diskCacheStrategy(DiskCacheStrategy.ALL)
                .fitCenter()
                .placeholder(R.color.colorPrimary)
            Glide
                .with(context)
                .load(urlImg)
                .placeholder(R.drawable.ic_placeholdershoes)
                .apply(options)
                .fitCenter()
                .into(imgProduct)
        }

        // Actions: 1 = minus, 2 = plus, 3 = delete, 4 = product image
        fun setListener(item: ProductsCart,
                        listener: OnItemShoppingCartClick)
        {
            btnMinus.setOnClickListener { listener.onItemShoppingCartClick(item, 1) }
            btnPlus.setOnClickListener {listener.onItemShoppingCartClick(item, 2)  }
            tvDeleteItem.setOnClickListener {listener.onItemShoppingCartClick(item, 3) }
            imgProduct.setOnClickListener { listener.onItemShoppingCartClick(item, 4) }
        }
    }



}
