/*
 * Shows the shipping carriers for one cart product, and each row shows a logo, a formatted total
 * price and a background that marks the selected carrier. The setup method named
 * CarriersCheckoutAdapter must run before any row is bound, because binding reads the lateinit
 * listener, product and listenerOriginal. A tap on a logo passes the carrier, the product, the
 * stored position and listenerOriginal to the OnCarrierCheckoutClick listener. The adapter itself
 * changes no selection.
 */
package com.ixtetec.Adapters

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
import com.ixtetec.Interfaces.CheckoutShippingMethodInterface
import com.ixtetec.Interfaces.OnCarrierCheckoutClick
import com.caldatra.Network.CarriersCheckout
import com.caldatra.Network.ProductsCart
import com.caldatra.R
import com.caldatra.Utils.Utilities

class CarriersCheckoutAdapter: RecyclerView.Adapter<CarriersCheckoutAdapter.ViewHolder>() {

    var carriers = ArrayList<CarriersCheckout>()
    lateinit var context : Context
    lateinit var listener : OnCarrierCheckoutClick
    lateinit var product : ProductsCart
    /**
     * Position given at setup, not a row index; every row passes this same value to the click
     * listener.
     */
    var positionOriginal = 0
    lateinit var listenerOriginal: CheckoutShippingMethodInterface

    /**
     * Stores the carrier list by reference, along with the collaborators that every row forwards
     * on click.
     */
    fun CarriersCheckoutAdapter(carriers: ArrayList<CarriersCheckout>,
                                listener: OnCarrierCheckoutClick,
                                product: ProductsCart,
                                position: Int,
                                listenerOriginal: CheckoutShippingMethodInterface
    ){
        this.carriers = carriers
        this.listener = listener
        this.listenerOriginal = listenerOriginal
        this.product = product
        positionOriginal = position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // Keeps the context of the parent being inflated so that bind can pass it to Glide.
        context = parent.context
        return ViewHolder(layoutInflater.inflate(R.layout.item_checkout_carrier, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = carriers[position]
        holder.bind(item,context)
        holder.setListener(item, listener, product, positionOriginal, listenerOriginal = listenerOriginal)
    }

    override fun getItemCount(): Int = carriers.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgCarrier = view.findViewById<View>(R.id.imgCarrier) as ImageView
        val tvPrice = view.findViewById<View>(R.id.tvPrice) as TextView
        val containerCarrier = view.findViewById<View>(R.id.containerCarrier) as LinearLayout

        fun bind(carrier: CarriersCheckout, context: Context){
            // The carrier's selected flag picks the highlighted background and anything else gets
            // the plain one, so each rebind reflects the flag's current value.
            if(carrier.selected){
                containerCarrier.setBackgroundResource(R.drawable.round_button_white_accent_design)
            }else{
                containerCarrier.setBackgroundResource(R.drawable.container_whithe)
            }
            // The amount comes from carrier.totalPrice and is shortened by Utilities before
            // display.
            tvPrice.text = Utilities().shortPriceFormat(amount = carrier.totalPrice)

            var requestOptions = RequestOptions()
            // DiskCacheStrategy.ALL keeps both the fetched image and its resized form on disk, so
            // rebinding a row does not download the logo again.
            requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL)

            // fitCenter scales the logo to fit inside the view without cropping it.
            requestOptions = requestOptions.fitCenter()

            Glide
                .with(context)
                .load(carrier.urlImage)
                .apply(requestOptions)
                .into(imgCarrier)
        }

        fun setListener(carrier: CarriersCheckout, listener: OnCarrierCheckoutClick, product: ProductsCart, positionOriginal: Int, listenerOriginal: CheckoutShippingMethodInterface){
            // Only the logo reacts to taps; the rest of the row has no click handler.
            imgCarrier.setOnClickListener {
                listener.onCarrierCheckoutClick(carrier, product, positionOriginal, listenerOriginal)
            }
        }
    }
}
