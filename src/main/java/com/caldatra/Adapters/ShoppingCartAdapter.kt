/*
 * Shows the products of a shopping cart as RecyclerView rows and reports row taps back to a
 * listener. The owner fills itemList and listener through the ShoppingCartAdapter method.
 * onCreateViewHolder inflates each row and stores the parent's context, and onBindViewHolder hands
 * that context and the item at the position to ViewHolder.bind. bind writes prices, quantity,
 * credit terms, delivery info and the thumbnail, while setListener maps the four row actions to
 * numeric codes. updateQuantity and removeItem change the shared list in place and then redraw
 * every row.
 */
package com.caldatra.Adapters

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.caldatra.Interfaces.OnItemShoppingCartClick
import com.caldatra.Network.ProductsCart
import com.caldatra.R
import com.caldatra.Utils.Utilities
import com.makeramen.roundedimageview.RoundedImageView

class ShoppingCartAdapter : RecyclerView.Adapter<ShoppingCartAdapter.ViewHolder>() {

    /**
     * Holds the same list object the caller passes to ShoppingCartAdapter, so changes made here or
     * by the caller act on one list.
     */
    var itemList: MutableList<ProductsCart> = arrayListOf()
    /**
     * Set from the parent view in onCreateViewHolder and read by bind, which is safe to rely on
     * only because a holder is always created before it is bound.
     */
    lateinit var context: Context
    lateinit var listener: OnItemShoppingCartClick

    /**
     * This is an ordinary method, not a constructor, so it must be called before the first bind:
     * listener is lateinit and reading it unset throws.
     */
    fun ShoppingCartAdapter(itemList: MutableList<ProductsCart>, listener: OnItemShoppingCartClick) {
        this.itemList = itemList
        this.listener = listener

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShoppingCartAdapter.ViewHolder {
        val inflater = LayoutInflater.from(parent!!.context)
        context = parent.context
        val view = inflater.inflate(R.layout.item_shopping_cart, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onBindViewHolder(holder: ShoppingCartAdapter.ViewHolder, position: Int) {
        val item = itemList[position]
        with(holder) {
            bind(item, context)
            setListener(item, listener)
        }
    }

    /**
     * Sets the quantity on every entry whose code equals item's code, so duplicate codes all
     * change, and an entry with a null selection throws. Every row is then rebound, which
     * recomputes its totals.
     */
    fun updateQuantity(item: ProductsCart, quantity: Int) {
        itemList.map {
            if (it.code == item.code) {
                it.selection!!.quantity = quantity
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Removes the first entry equal to item; if none matches, the list is unchanged but the rows
     * are still redrawn.
     */
    fun removeItem(item: ProductsCart) {
        itemList.remove(item)
        notifyDataSetChanged()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvItemDescription: TextView = view.findViewById(R.id.tvItemDescription)
        val tvBrandItem: TextView = view.findViewById(R.id.tvBrandItem)
        val tvSubtotal: TextView = view.findViewById(R.id.tvSubtotal)
        val tvRealTotal: TextView = view.findViewById(R.id.tvRealTotal)
        val tvItemQuantity: TextView = view.findViewById(R.id.tvItemQuantity)
        val tvUnitPrice: TextView = view.findViewById(R.id.tvUnitPrice)
        val tvPayNumbers: TextView = view.findViewById(R.id.tvPayNumbers)
        val tvPayAmoutn: TextView = view.findViewById(R.id.tvPayAmoutn)
        val tvDeleteItem: TextView = view.findViewById(R.id.tvDeleteItem)
        val btnMinus: Button = view.findViewById(R.id.btnMinus)
        val btnPlus: Button = view.findViewById(R.id.btnPlus)
        val imgItem: ImageView = view.findViewById(R.id.imgItem)
        /**
         * The size from the layout file is kept so bind can undo any enlargement that
         * setOrientation made for an earlier item in this recycled holder.
         */
        private val defaultImgWidth = imgItem.layoutParams.width
        private val defaultImgHeight = imgItem.layoutParams.height
        val tvAuxProduct: TextView = view.findViewById(R.id.tvAuxProduct)
        val tvSizeItem: TextView = view.findViewById(R.id.tvSizeItem)
        val tvGoToItem: TextView = view.findViewById(R.id.tvGoToItem)
        val tvItemSku: TextView = view.findViewById(R.id.tvItemSku)
        val percentDiscount: TextView = view.findViewById(R.id.percentDiscount)
        val tvPrice: TextView = view.findViewById(R.id.tvPrice)
        val tvCreditPrice: TextView = view.findViewById(R.id.tvCreditPrice)
        val tvCreditDescription: TextView = view.findViewById(R.id.tvCreditDescription)
        val tvDeliveryInfo: TextView = view.findViewById(R.id.tvDeliveryInfo)
        val containerDiscount: LinearLayout = view.findViewById(R.id.containerDiscount)
        val containerRealPrice: LinearLayout = view.findViewById(R.id.containerRealPrice)
        val imgDeliveryIndicator: RoundedImageView = view.findViewById(R.id.imgDeliveryIndicator)
        fun bind(item: ProductsCart, context: Context) {

            //Setting texts

            tvItemSku.text = "Código: ${item.code}"

            percentDiscount.text = "${item.percentagePrice}%"

            tvPrice.text = Utilities().numberFormat(item.price)
            tvPrice.paintFlags = tvPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG

            val priceCredit = item.creditPrice
            tvCreditPrice.text = TextUtils.concat(Utilities().generateSpannableBlack(context, "Precio a crédito: "), Utilities().generateSpannableBlackBold(context, Utilities().numberFormat(priceCredit)))

            tvItemDescription.text = item.name
            tvBrandItem.text = item.brand!!.name
            // The subtotal is read from the item as given, not recomputed from price and quantity
            // here.
            tvSubtotal.text = TextUtils.concat(Utilities().generateSpannableBlack(context, "Subtotal: "), Utilities().generateSpannableGreen(context, Utilities().numberFormat(item.subtotal)))
            // The line total is (price - savingPrice) × quantity, shown struck through. For
            // example, 500 - 100 = 400 at quantity 2 gives 800.
            tvRealTotal.text = Utilities().numberFormat((item.price - item.savingPrice) * item.selection!!.quantity)
            tvRealTotal.paintFlags = tvRealTotal.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            tvItemQuantity.text = "" + item.selection!!.quantity
            tvUnitPrice.text = Utilities().numberFormat(item.price - item.savingPrice)
            // Splits the credit price evenly over partiality payments, so 1200 over 12 gives 100
            // each.
            val creditDesc = item.partiality.toString() + " quincenas de " + Utilities().numberFormat(item.creditPrice / item.partiality)
            tvCreditDescription.text = creditDesc
            tvSizeItem.text = "${item.selection!!.size}"

            // Only the first location entry is used. Its color string goes through
            // Color.parseColor, which throws on a string it cannot parse.
            if (item.location != null){
                imgDeliveryIndicator.visibility = View.VISIBLE
                tvDeliveryInfo.text = item.location!![0].description
                imgDeliveryIndicator.setColorFilter(Color.parseColor(item.location!![0].color))
            } else {
                tvDeliveryInfo.text = ""
                imgDeliveryIndicator.visibility = View.GONE

            }

            var finalUrl = ""

            if (item.photos.size > 0) {
                finalUrl = context.getString(R.string.picturesThumbsUrl) + item.photos[0].description

            }

            // Restores the layout size first, since this holder may have been enlarged for an
            // earlier portrait image.
            imgItem.layoutParams.width = defaultImgWidth
            imgItem.layoutParams.height = defaultImgHeight
            imgItem.requestLayout()

            // Glide's submit().get() blocks until the bitmap is loaded, so the call runs on its
            // own thread instead of the main thread.
            Thread(Runnable {
                try {
                    setOrientation(context,finalUrl,imgItem)
                }
                catch (e: Exception) {e.printStackTrace()}
            }).start()

            // The display load waits 500 ms on the main looper and is dropped if the hosting
            // Activity was destroyed in the meantime. A context that is not an Activity always
            // loads.
            Handler().postDelayed({
                if ((context as? Activity)?.isDestroyed == true) return@postDelayed
                val options = RequestOptions()
                options.diskCacheStrategy(DiskCacheStrategy.ALL)
                options.centerCrop()
                options.placeholder(R.color.colorPrimary)
                Glide.with(context).load(finalUrl).placeholder(R.drawable.ic_placeholdershoes).apply(options).into(imgItem)
            },500)

            // The discount badge and the real-price row appear only for a positive percentage;
            // zero or a negative value hides both.
            if (item.percentagePrice > 0) {
                containerDiscount.visibility = View.VISIBLE
                containerRealPrice.visibility = View.VISIBLE
            } else {
                containerDiscount.visibility = View.GONE
                containerRealPrice.visibility = View.GONE
            }
        }
        private fun setOrientation(context: Context, finalUrl: String, imgItem: ImageView) {
            try {
                val bitmap = Glide.with(context)
                    .asBitmap()
                    .load(finalUrl)
                    .submit()
                    .get()

                // Only portrait images enlarge the view, so a 300x400 bitmap sets it to 425 wide
                // and 600 high. The change is posted to the view because layout params must be
                // changed on the UI thread.
                if (bitmap.height > bitmap.width){
                    imgItem.post {
                        imgItem.layoutParams.height = bitmap.height + 200
                        imgItem.layoutParams.width = bitmap.width + 125
                        imgItem.requestLayout()
                    }

                }
            } catch (e: Exception){}

        }
        /**
         * The listeners are set again on each bind so they capture the current item. The second
         * argument tells the listener which view was tapped: 1 for btnMinus, 2 for btnPlus, 3 for
         * tvDeleteItem and 4 for tvGoToItem.
         */
        fun setListener(item: ProductsCart, listener: OnItemShoppingCartClick) {

            btnMinus.setOnClickListener {
                listener.onItemShoppingCartClick(item, 1)
            }

            btnPlus.setOnClickListener {
                listener.onItemShoppingCartClick(item, 2)
            }

            tvDeleteItem.setOnClickListener {
                listener.onItemShoppingCartClick(item, 3)


            }

            tvGoToItem.setOnClickListener {
                listener.onItemShoppingCartClick(item, 4)


            }
        }
    }
}
