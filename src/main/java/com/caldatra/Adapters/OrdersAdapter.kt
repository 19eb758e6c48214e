/*
 * Lists a user's orders as cards with folio, date, item count, total and a thumbnail, and sends
 * card and tracking-button taps to an OnOrderClick. The same-named method must supply the list and
 * the lateinit listener before any row is bound. For each row, bind fills the text, and a worker
 * thread fetches the bitmap to size the image view by orientation. A half-second delayed Glide
 * load on the main thread then shows the picture, while boundUrl ties each resize to the picture
 * the holder currently shows.
 */
package com.caldatra.Adapters

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.caldatra.Interfaces.OnOrderClick
import com.caldatra.Network.UserOrderResponse
import com.caldatra.R
import com.caldatra.Utils.Utilities

class OrdersAdapter : RecyclerView.Adapter<OrdersAdapter.ViewHolder>() {

    private lateinit var context: Context
    private lateinit var listener: OnOrderClick
    private var ordersList: List<UserOrderResponse> = ArrayList()

    // Sets the orders and the click listener used by this adapter
    fun OrdersAdapter(ordersList: List<UserOrderResponse>, listener: OnOrderClick) {
        this.ordersList = ordersList
        this.listener = listener
    }

    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {

        private val tvOrderFolio: TextView? = view.findViewById(R.id.tvOrderFolio)
        private val tvOrderDate: TextView? = view.findViewById(R.id.tvOrderDate)
        private val tvOrderCount: TextView? = view.findViewById(R.id.tvOrderCount)
        private val tvOrderTotal: TextView? = view.findViewById(R.id.tvOrderTotal)
        private val rlOrderContainer: RelativeLayout? = view.findViewById(R.id.rlOrderContainer)
        private val btnTracking: Button? = view.findViewById(R.id.btnTracking)
        private val imgItems: ImageView? = view.findViewById(R.id.imgItems)
        /**
         * URL of the picture this holder currently shows; it is written on the main thread in bind
         * and compared in applySize.
         */
        private var boundUrl = ""

        // Applies the size on the UI thread, only if the row still shows the same picture
        private fun applySize(imgItem: ImageView?, url: String, newHeight: Int, newWidth: Int) {
            // post runs the block on the UI thread, where layout params may be changed, and the
            // url check drops sizes computed for an order this recycled holder no longer shows.
            imgItem?.post {
                if (url == boundUrl) {
                    imgItem.layoutParams?.height = newHeight
                    imgItem.layoutParams?.width = newWidth
                    imgItem.requestLayout()
                }
            }
        }

        // Resizes the image view depending on the picture's orientation; loads the bitmap synchronously
        private fun setOrientation(context: Context, finalUrl: String, imgItem: ImageView?) {
            try {
                // submit().get() blocks until Glide decodes the bitmap, so this is called only
                // from the worker thread in bind; an empty or failing URL ends in the catch and
                // leaves the size unchanged.
                val bitmap = Glide.with(context).asBitmap().load(finalUrl).submit().get()
                val height = bitmap.height
                val width = bitmap.width

                // Portrait pictures get larger padding: a bitmap 300 wide and 600 high gives width
                // 425 and height 800, while a 600 by 300 landscape one gives width 680 and height
                // 340.
                if (height > width) {
                    val newHeight = bitmap.height + 200
                    val newWidth = bitmap.width + 125
                    applySize(imgItem, finalUrl, newHeight, newWidth)
                }else{
                    val newHeight = bitmap.height + 40
                    val newWidth = bitmap.width + 80
                    applySize(imgItem, finalUrl, newHeight, newWidth)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun bind(item: UserOrderResponse, context: Context) {
            // The folio prefers ixtetecCode and falls back to order when it is null.
            val folio = item.ixtetecCode ?: item.order
            btnTracking?.visibility = if (item.calzzamovil) View.VISIBLE else View.GONE
            tvOrderFolio?.text = "Folio: $folio"
            val date = if (item.shoppingDate.isEmpty()) item.deliveryDate else item.shoppingDate
            val dateIndex = Utilities().formatDateLetters(date)
            tvOrderDate?.text = "Fecha: $dateIndex"
            // Only a quantity of exactly 1 uses the singular text; 0 reads as "Pedido de 0
            // productos".
            tvOrderCount?.text = if (item.quantity == 1) "Pedido de 1 producto" else "Pedido de ${item.quantity} productos"
            tvOrderTotal?.text = Utilities().numberFormat(item.total)

            // With no photos the URL stays empty and is still passed to both the resize and the
            // image load.
            var finalUrl = ""
            if (item.photos.size > 0) {
                finalUrl = item.photos[0]
            }
            val newImage = finalUrl
            // Every occurrence of normal becomes thumbs, so a path like /normal/a.jpg loads
            // /thumbs/a.jpg.
            finalUrl= newImage.replace("normal", "thumbs")
            boundUrl = finalUrl
            Thread {
                try {
                    setOrientation(context, finalUrl, imgItems)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }.start()

            // Handler() binds to the calling thread's looper, the main thread here, and the 500 ms
            // delay runs the image load after bind returns; the isDestroyed check skips the load
            // when the activity was destroyed in the meantime.
            Handler().postDelayed({
                if ((context as? Activity)?.isDestroyed == true) return@postDelayed
                val options = RequestOptions()
                options.diskCacheStrategy(DiskCacheStrategy.ALL)
                options.fitCenter()
                if (imgItems != null) {
                    Glide.with(context).load(finalUrl).apply(options).into(imgItems)
                }
            }, 500)
        }

        fun setListener(item: UserOrderResponse, listener: OnOrderClick) {
            // Both click listeners capture this bind's item, so rebinding a recycled holder
            // replaces them with the new order.
            rlOrderContainer?.setOnClickListener { listener.onOrderClick(item) }
            btnTracking?.setOnClickListener { listener.onTrackingClick(item) }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        context = parent.context
        return ViewHolder(inflater.inflate(R.layout.item_orders, parent, false))
    }

    override fun getItemCount(): Int {
        return ordersList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = ordersList[position]
        holder.bind(item, context)
        holder.setListener(item, listener)
    }

}
