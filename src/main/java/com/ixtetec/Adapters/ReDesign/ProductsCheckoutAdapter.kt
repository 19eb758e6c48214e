/*
 * Lists cart products on a checkout screen with name and size, and shows quantity, subtotal and
 * shipping sections depending on the checkout step. The owner first calls ProductsCheckoutAdapter
 * with the cart items, a listener and the starting step. Later, changeStep stores a new step and
 * rebinds every row. Each bind hands the step to the holder, which switches section visibility,
 * fills the texts and loads the first product photo with Glide.
 */
package com.ixtetec.Adapters.ReDesign

import android.content.Context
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
import com.caldatra.Interfaces.OnItemShoppingCartClick
import com.caldatra.Network.ProductsCart
import com.caldatra.R
import com.caldatra.Utils.Utilities

class ProductsCheckoutAdapter : RecyclerView.Adapter<ProductsCheckoutAdapter.ViewHolder>() {

    // Atributes
    var itemList: List<ProductsCart> = ArrayList()
    lateinit var listener: OnItemShoppingCartClick
    lateinit var context: Context
    /**
     * The current checkout step; bind reacts only to the values 2, 3 and 4.
     */
    var stepCheckout: Int = 0


    // Methods
    fun ProductsCheckoutAdapter(
        itemList: List<ProductsCart>,
        listener: OnItemShoppingCartClick,
        stepCheckout: Int
    ) {
        this.itemList = itemList
        this.listener = listener
        this.stepCheckout = stepCheckout
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var holder: ViewHolder? = null
        val layoutInflater = LayoutInflater.from(parent.context)
        // Stored for the string lookup and the Glide call in bind; creation always comes before
        // binding, so it is set before use.
        this.context = parent.context
        val view = layoutInflater.inflate(R.layout.item_product_shipping_select, parent, false)
        holder = ViewHolder(view)
        return holder
    }

    override fun getItemCount(): Int {
        if (itemList.isNullOrEmpty()) {
            return 0
        }
        return itemList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val itemCheckout = itemList.get(position)
        holder.bind(itemCheckout, context, stepCheckout)
        holder.setListener(itemCheckout, listener)
    }

    fun changeStep(stepCheckout: Int) {
        this.stepCheckout = stepCheckout
        // Rebinds all rows so that every holder reapplies the visibility for the new step.
        notifyDataSetChanged()
    }

    // View Class
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvProductName: TextView = view.findViewById(R.id.tvProductName)
        val tvProductSize: TextView = view.findViewById(R.id.tvProductSize)
        val tvProductQuantity: TextView = view.findViewById(R.id.tvProductQuantity)
        val tvProductSubtotal: TextView = view.findViewById(R.id.tvProductSubtotal)
        val tvOptionEdit: TextView = view.findViewById(R.id.tvOptionEdit)
        val imgProduct: ImageView = view.findViewById(R.id.imgProduct)
        val containerStepShippingSelect: LinearLayout =
            view.findViewById(R.id.containerStepShippingSelect)
        val containerShippingSelected: LinearLayout =
            view.findViewById(R.id.containerShippingSelected)

        fun bind(item: ProductsCart, context: Context, stepCheckout: Int) {

            // Step 2 shows only the shipping-select section, and step 3 shows only the
            // shipping-selected section. Step 4 hides both shipping sections and shows the edit
            // option, subtotal and quantity. Any other step matches no branch, so these views keep
            // whatever the layout or a previous bind of this recycled holder left.
            when (stepCheckout) {
                2 -> {
                    containerStepShippingSelect.setVisibility(View.VISIBLE)
                    containerShippingSelected.setVisibility(View.GONE)
                    tvOptionEdit.setVisibility(View.GONE)
                    tvProductSubtotal.setVisibility(View.GONE)
                    tvProductQuantity.setVisibility(View.GONE)
                }
                3 -> {
                    containerStepShippingSelect.setVisibility(View.GONE)
                    containerShippingSelected.setVisibility(View.VISIBLE)
                    tvOptionEdit.setVisibility(View.GONE)
                    tvProductSubtotal.setVisibility(View.GONE)
                    tvProductQuantity.setVisibility(View.GONE)
                }
                4 -> {
                    containerStepShippingSelect.setVisibility(View.GONE)
                    containerShippingSelected.setVisibility(View.GONE)
                    tvOptionEdit.setVisibility(View.VISIBLE)
                    tvProductSubtotal.setVisibility(View.VISIBLE)
                    tvProductQuantity.setVisibility(View.VISIBLE)
                }
            }

            tvProductName.setText(item.name)
            // selection is force-unwrapped here and on the next line, so a cart item with a null
            // selection throws during binding.
            tvProductSize.setText("Talla: " + item.selection!!.size)
            tvProductQuantity.setText("Cantidad: " + item.selection!!.quantity)
            tvProductSubtotal.setText("Total de contado: " + Utilities().shortPriceFormat(item.subtotal))

            // The image URL is the picturesThumbsUrl string resource followed by the description
            // of the first photo. photo stays empty when the item has no photos.
            var photo: String = ""
            if (item.photos.size > 0) {
                photo = context.getString(R.string.picturesThumbsUrl) + item.photos
                    .get(0).description
            }

            val options = RequestOptions()
            options.diskCacheStrategy(DiskCacheStrategy.ALL)
            options.fitCenter()
            options.placeholder(R.color.colorPrimary)
            Glide.with(context)
                .load(photo)
                .placeholder(R.drawable.ic_placeholdershoes)
                .apply(options)
                .fitCenter()
                .into(imgProduct)
        }

        fun setListener(item: ProductsCart, listener: OnItemShoppingCartClick) {

        }

    }
}
