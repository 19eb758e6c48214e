/*
 * Shows one checkout row per cart product in a RecyclerView, where the user picks one of three
 * shipping options, keyed by ids 1, 2 and 3, for each product. The host first calls
 * CheckoutShippingMethodAdapter with the list and a CheckoutShippingMethodInterface.
 * onBindViewHolder then has each ViewHolder draw the product and its options from the selected
 * flags in shippingMethods, and attach click handlers. Taps change those flags on the shared
 * ProductsCart objects and report a numeric code, the product and its position to the listener.
 * Taps on carriers in a nested horizontal list come back through the holder's
 * onCarrierCheckoutClick. Rows are redrawn only on a later bind, such as after updateCart, and
 * validateShipping checks the chosen methods.
 */
package com.ixtetec.Adapters

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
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

class CheckoutShippingMethodAdapter : RecyclerView.Adapter<CheckoutShippingMethodAdapter.ViewHolder>() {
    /**
     * Starts empty, so getItemCount returns 0 until CheckoutShippingMethodAdapter supplies the
     * cart list.
     */
    var productList: List<ProductsCart> = ArrayList()

    /**
     * Set in onCreateViewHolder from the parent; onBindViewHolder only runs after a holder has
     * been created, so it is assigned before bind reads it.
     */
    lateinit var context: Context
    /**
     * Must be set through CheckoutShippingMethodAdapter before the first bind, or reading it in
     * onBindViewHolder throws UninitializedPropertyAccessException.
     */
    lateinit var listener: CheckoutShippingMethodInterface

    /**
     * An ordinary method, not a constructor, so it is the caller's job to invoke it after creating
     * the adapter and before any rows are bound.
     */
    fun CheckoutShippingMethodAdapter(list: List<ProductsCart>, listener: CheckoutShippingMethodInterface) {
        productList = list
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        val view = LayoutInflater.from(parent.context)

            .inflate(R.layout.item_product_checkout_shipping, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The product object itself is handed to the holder, not a copy, so flag changes made by
        // the click handlers are seen by productList and validateShipping.
        val item = productList[position]
        holder.bind(item, context, position, listener)
        // Runs on every bind, so handlers from an earlier item on a recycled holder are replaced
        // by ones that capture this product and position.
        holder.setListener(item, listener, position)
    }

    override fun getItemCount(): Int {
        return productList.size
    }

    /**
     * Rebinds every row, which is how selection flags changed by the click handlers show up on
     * screen.
     */
    fun updateCart() {
        notifyDataSetChanged()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view), OnCarrierCheckoutClick {
        val imgProduct : ImageView = view.findViewById(R.id.imgProduct)
        val optionShippingAddress: ImageView = view.findViewById(R.id.optionShippingAddress)
        val optionShippingCollect: ImageView = view.findViewById(R.id.optionShippingCollect)
        val optionShippingExpress: ImageView = view.findViewById(R.id.optionShippingExpress)
        val tvProductName: TextView = view.findViewById(R.id.tvProductName)
        val tvProductCode: TextView = view.findViewById(R.id.tvProductCode)
        val tvProductSize: TextView = view.findViewById(R.id.tvProductSize)
        val tvDeliveryInfo : TextView = view.findViewById(R.id.tvDeliveryInfo)
        val optionChangeStore : TextView = view.findViewById(R.id.optionChangeStore)
        val tvStoreCollected : TextView = view.findViewById(R.id.tvStoreCollected)
        val tvAddressStore : TextView = view.findViewById(R.id.tvAddressStore)
        val containerOptionShippingAddress: LinearLayout = view.findViewById(R.id.containerOptionShippingAddress)
        val containerShippingAddress : LinearLayout = view.findViewById(R.id.containerShippingAddress)
        val containerOptionShippingCollect: LinearLayout = view.findViewById(R.id.containerOptionShippingCollect)
        val containerStoreSelected : LinearLayout = view.findViewById(R.id.containerStoreSelected)
        val containerOptionShippingExpress: LinearLayout = view.findViewById(R.id.containerOptionShippingExpress)
        val containerCalzzamovil : LinearLayout = view.findViewById(R.id.containerCalzzamovil)
        val containerCarriers : LinearLayout = view.findViewById(R.id.containerCarriers)
        val containerStoreOk : LinearLayout = view.findViewById(R.id.containerStoreOk)
        val rvCarriersCheckout : RecyclerView = view.findViewById(R.id.rvCarriersCheckout)
        val btnSelectStore : Button = view.findViewById(R.id.btnSelectStore)
        /**
         * Read at holder creation, before any setTextColor call, so it keeps the layout's own
         * colour for restoring when a recycled row has no usable location colour.
         */
        private val defaultDeliveryColor = tvDeliveryInfo.textColors
        /**
         * Holds at most one adapter after each express bind, because it is cleared before each
         * add.
         */
        private var arrayCarriersAdapter : MutableList<CarriersCheckoutAdapter> = mutableListOf()
        /**
         * Reset to 0, used as the index of the adapter just added, then raised to 1, so after any
         * bind with non-calzzamovil carriers it reads 1.
         */
        var carriesCount : Int = 0

        /**
         * Any exception, including a null shippingMethods list, is caught at the end and only
         * printed, so the rest of the row keeps whatever a previous bind left in its views.
         */
        fun bind(product: ProductsCart, context: Context, position: Int, listener: CheckoutShippingMethodInterface) {
            try {
                tvProductName.text = product.name
                tvProductCode.text = "Código: ${product.code}"
                // A null selection shows an empty size.
                tvProductSize.text = product.selection?.size?.toString() ?: ""
                // With photos present the URL is the picturesThumbsUrl string followed by the
                // first photo's description; with no photos an empty string is handed to Glide.
                val urlPhoto : String = if(product.photos.size > 0){
                    context.getString(R.string.picturesThumbsUrl) + product.photos[0].description
                }else{
                    ""
                }

                val requestOptions = RequestOptions()
                requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL)
                requestOptions.fitCenter()
                requestOptions.placeholder(R.color.colorPrimary)
                Glide.with(context).load(urlPhoto)
                    .placeholder(R.drawable.ic_placeholdershoes)
                    .apply(requestOptions)
                    .fitCenter()
                    .into(imgProduct)

                // All three option blocks are hidden first so a recycled holder does not keep
                // options from another product; only ids 1, 2 and 3 found in shippingMethods turn
                // one back on, and any other id is ignored.
                containerOptionShippingAddress.visibility = View.GONE
                containerOptionShippingCollect.visibility = View.GONE
                containerOptionShippingExpress.visibility = View.GONE
                for(shipping in product.shippingMethods!!) {
                    when (shipping.id) {
                        1 -> {
                            containerOptionShippingAddress.visibility = View.VISIBLE
                            // Only the selected option shows its detail block; each branch also
                            // resets the icon, since recycled views may carry the other icon.
                            if(shipping.selected){
                                optionShippingAddress.setImageResource(R.drawable.ic_shipping_address_selected)
                                containerShippingAddress.visibility = View.VISIBLE
                                // Only the first location entry is used, for both the text and its
                                // colour.
                                if(!product.location.isNullOrEmpty()){
                                    tvDeliveryInfo.text = product.location!![0].description
                                    // A malformed color string falls back to the default text color.
                                    try {
                                        tvDeliveryInfo.setTextColor(Color.parseColor(product.location!![0].color))
                                    } catch (ex: Exception) {
                                        tvDeliveryInfo.setTextColor(defaultDeliveryColor)
                                    }
                                }else{
                                    // Text and colour are both reset so a recycled row does not
                                    // show the previous product's delivery note.
                                    tvDeliveryInfo.text = ""
                                    tvDeliveryInfo.setTextColor(defaultDeliveryColor)
                                }
                            }else{
                                optionShippingAddress.setImageResource(R.drawable.ic_shipping_address_unselected)
                                containerShippingAddress.visibility = View.GONE
                            }
                        }
                        2 -> {
                            containerOptionShippingCollect.visibility = View.VISIBLE
                            if(shipping.selected){
                                optionShippingCollect.setImageResource(R.drawable.ic_shipping_collect_selected)
                                containerStoreSelected.visibility = View.VISIBLE
                                // A null shippingMethod is treated as no store chosen.
                                if(product.shippingMethod?.store.isNullOrEmpty()){
                                    // With no store yet, the select-store button replaces the
                                    // confirmed-store block; both buttons in setListener report
                                    // code 2.
                                    btnSelectStore.visibility = View.VISIBLE
                                    containerStoreOk.visibility = View.GONE
                                }else{
                                    btnSelectStore.visibility = View.GONE
                                    containerStoreOk.visibility = View.VISIBLE

                                    // Joins a plain prefix with the store name in bold;
                                    // TextUtils.concat keeps the spans of both parts in one
                                    // CharSequence.
                                    val spannableBlack = Utilities().generateSpannableBlack(context, "Recoger en tienda: ")
                                    val spannableBlackBold = Utilities().generateSpannableBlackBold(context, product.shippingMethod!!.store)
                                    val finalSpannable = TextUtils.concat(spannableBlack,spannableBlackBold)
                                    tvStoreCollected.text = finalSpannable
                                    // Reached only when store is non-empty, which implies
                                    // shippingMethod is non-null, so the !! here cannot fail.
                                    tvAddressStore.text = product.shippingMethod!!.addressStore
                                }
                            }else{
                                optionShippingCollect.setImageResource(R.drawable.ic_shipping_collect_unselected)
                                containerStoreSelected.visibility = View.GONE
                            }
                        }
                        3 -> {
                            containerOptionShippingExpress.visibility = View.VISIBLE
                            if(shipping.selected){
                                optionShippingExpress.setImageResource(R.drawable.ic_shipping_express_selected)
                                // Both carrier blocks start hidden, so an empty or null carrier
                                // list leaves neither shown.
                                containerCalzzamovil.visibility = View.GONE
                                containerCarriers.visibility = View.GONE
                                if(!shipping.carriers.isNullOrEmpty()){
                                    // Only the first carrier's calzzamovil flag picks the layout;
                                    // when it is false, the whole list is shown in the nested
                                    // RecyclerView.
                                    if(shipping.carriers!![0].calzzamovil){
                                        containerCalzzamovil.visibility = View.VISIBLE
                                        containerCarriers.visibility = View.GONE
                                    }else{
                                        containerCalzzamovil.visibility = View.GONE
                                        containerCarriers.visibility = View.VISIBLE
                                        val cars : ArrayList<CarriersCheckout> =  shipping.carriers!!
                                        for(carrier in shipping.carriers!!){
                                            carrier.selected
                                        }
                                        val adapterCarriers = CarriersCheckoutAdapter()
                                        // This holder is passed in as the OnCarrierCheckoutClick,
                                        // together with the product, the row position and the
                                        // outer listener, so a carrier tap can be reported with
                                        // this row's data.
                                        adapterCarriers.CarriersCheckoutAdapter(cars, this, product, position, listener)
                                        // Adapters from earlier binds are dropped before the new
                                        // one is appended, so the list holds only the current one.
                                        arrayCarriersAdapter.clear()
                                        carriesCount = 0
                                        arrayCarriersAdapter.add(adapterCarriers)
                                        rvCarriersCheckout.setHasFixedSize(true)
                                        // A new horizontal LinearLayoutManager is set on each bind
                                        // of an express row with carriers.
                                        rvCarriersCheckout.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                                        rvCarriersCheckout.adapter = arrayCarriersAdapter[carriesCount]
                                        carriesCount++
                                    }
                                }
                            }else{
                                optionShippingExpress.setImageResource(R.drawable.ic_shipping_express_unselected)
                                containerCalzzamovil.visibility = View.GONE
                                containerCarriers.visibility = View.GONE
                            }
                        }
                    }
                }

            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * Handlers only change the selected flags and notify the listener; the row's views stay as
         * they are until the next bind.
         */
        fun setListener(product: ProductsCart, listener: CheckoutShippingMethodInterface, position: Int) {
            optionShippingAddress.setOnClickListener {
                for(shipping in product.shippingMethods!!) {
                    when (shipping.id) {
                        1 -> {
                            shipping.selected = true
                        }
                        2 -> {
                            shipping.selected = false
                        }
                        3 -> {
                            shipping.selected = false
                        }
                    }
                }
                // Choosing id 1 sets only that flag true among ids 1 to 3 and reports code 3 with
                // an empty carrier string.
                listener.CheckoutShippingMethodInterface(product, 3, position, "")
            }
            optionShippingCollect.setOnClickListener {
                for(shipping in product.shippingMethods!!) {
                    when (shipping.id) {
                        1 -> {
                            shipping.selected = false
                        }
                        2 -> {
                            shipping.selected = true
                        }
                        3 -> {
                            shipping.selected = false
                        }
                    }
                }
                // Choosing id 2 clears ids 1 and 3 and reports code 1.
                listener.CheckoutShippingMethodInterface(product, 1, position, "")
            }
            optionShippingExpress.setOnClickListener {
                for(shipping in product.shippingMethods!!) {
                    when (shipping.id) {
                        1 -> {
                            shipping.selected = false
                        }
                        2 -> {
                            shipping.selected = false
                        }
                        3 -> {
                            shipping.selected = true
                        }
                    }
                }
                listener.CheckoutShippingMethodInterface(product, 1, position, "")
            }



            // Both store controls report code 2 for this product, whether or not a store is
            // already chosen.
            optionChangeStore.setOnClickListener {
                listener.CheckoutShippingMethodInterface(product, 2, position, "")
            }
            btnSelectStore.setOnClickListener {
                listener.CheckoutShippingMethodInterface(product, 2, position, "")
            }
            // After id 3 is flagged, code 4 is reported when its first carrier is calzzamovil and
            // code 1 otherwise; with no carriers, the flags change but nothing is reported.
            optionShippingExpress.setOnClickListener {
                for(shipping in product.shippingMethods!!) {
                    when (shipping.id) {
                        1 -> {
                            shipping.selected = false
                        }
                        2 -> {
                            shipping.selected = false
                        }
                        3 -> {
                            shipping.selected = true
                        }
                    }
                }
                for(shipping in product.shippingMethods!!) {
                    when (shipping.id) {
                        3 -> {
                            if(!shipping.carriers.isNullOrEmpty()) {
                                if (shipping.carriers!![0].calzzamovil) {
                                    listener.CheckoutShippingMethodInterface(product, 4, position, "")
                                } else {
                                    listener.CheckoutShippingMethodInterface(product, 1, position, "")
                                }
                            }


                        }
                    }
                }
            }
        }

        /*
         * onCarrierCheckoutClick
         * Es llamada desde el clic que se hace sobre un item de CarriersCheckoutAdapter
        */
        override fun onCarrierCheckoutClick(carrier : CarriersCheckout, product : ProductsCart, positionOriginal : Int, listenerOriginal : CheckoutShippingMethodInterface){
            // Reports code 5 with the tapped carrier's carrier string, using the product and
            // position captured when the nested adapter was built.
            listenerOriginal.CheckoutShippingMethodInterface(product, 5, positionOriginal, carrier.carrier)
        }
    }

    /**
     * Returns an empty string when every product passes; each failing product overwrites the
     * message, so only the last failure is returned.
     */
    fun validateShipping() : String{
        var message = ""
        for(product in productList){
            // This checks shippingMethod, the chosen method, not the selected flags in
            // shippingMethods that the click handlers change.
            if(product.shippingMethod == null){
                message = "En producto ${product.code} no ha seleccionado método de entrega"
            }else{
                when(product.shippingMethod!!.id){
                    2 -> {
                        // A product whose chosen method has id 2 fails when it has no store; for
                        // example, with products A (no method) and B (id 2, empty store), the
                        // message names B.
                        if(product.shippingMethod!!.store.isNullOrEmpty()){
                            message = "En producto ${product.code} no ha seleccionado seleccionado tienda"
                        }
                    }
                    3 -> {
                        for(shipping in product.shippingMethods!!) {
                            when (shipping.id) {
                                3 -> {
                                    if(!shipping.carriers.isNullOrEmpty()) {
                                        shipping.carriers!![0].calzzamovil
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return message
    }
}
