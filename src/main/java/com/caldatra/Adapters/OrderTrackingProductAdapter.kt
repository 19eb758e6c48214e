/*
 * Lists the products of a shipment with name, code, size, formatted price and a thumbnail.
 * OrderTrackingProductAdapter(...) sets the products, and onCreateViewHolder captures the context
 * each bind uses. Each bind resets the image view to its inflated size, records its URL in
 * boundUrl, starts a worker thread that fetches the bitmap to size portrait images, and after one
 * second loads the URL with Glide, center-cropped. Because holders are recycled, the resize
 * applies only while boundUrl still matches the URL the thread fetched.
 */
package com.caldatra.Adapters

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.caldatra.Network.ShippingMethodOrderProducts
import com.caldatra.R
import com.caldatra.Utils.Utilities

class OrderTrackingProductAdapter: RecyclerView.Adapter<OrderTrackingProductAdapter.ViewHolder>() {
	private var products = listOf<ShippingMethodOrderProducts>()
	private lateinit var context: Context

	fun OrderTrackingProductAdapter(products: List<ShippingMethodOrderProducts>) {
		this.products = products
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
		val inflater = LayoutInflater.from(parent.context)
		context = parent.context
		val itemView = inflater.inflate(R.layout.item_order_product_tracking, parent, false)
		return ViewHolder(itemView)
	}

	override fun getItemCount(): Int = products.size

	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		val item = products[position]
		holder.bind(item, context)
	}

	class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
		private val imgProduct = itemView.findViewById<ImageView>(R.id.imgProduct)
		private val tvProductName = itemView.findViewById<TextView>(R.id.tvProductName)
		private val tvProductCode = itemView.findViewById<TextView>(R.id.tvProductCode)
		private val tvProductSize = itemView.findViewById<TextView>(R.id.tvProductSize)
		private val tvProductPrice = itemView.findViewById<TextView>(R.id.tvProductPrice)
		/**
		 * Holds the last URL passed to bind, so a late resize from an earlier bind can tell it is
		 * stale and do nothing.
		 */
		private var boundUrl: String? = null
		private val defaultWidth = imgProduct?.layoutParams?.width
		private val defaultHeight = imgProduct?.layoutParams?.height

		fun bind(item: ShippingMethodOrderProducts, context: Context) {
			val productSize = TextUtils.concat(Utilities().generateSpannableGray(context, "Talla: "), Utilities().generateSpannableBlackBold(context, item.size))
			tvProductName?.text = item.productDescription
			tvProductCode?.text = "C\u00f3digo: ${item.productCode}"
			tvProductSize?.text = productSize
			tvProductPrice?.text = Utilities().numberFormat(item.subtotal)
			val imgUrl = item.productImage.replace("normal", "thumbs")
			if (imgProduct != null) {
				boundUrl = imgUrl
				// The inflated size is restored first, since a recycled holder may still carry the
				// enlarged size of a portrait image; square and landscape images keep this size.
				if (defaultWidth != null && defaultHeight != null) {
					imgProduct.layoutParams.width = defaultWidth
					imgProduct.layoutParams.height = defaultHeight
					imgProduct.requestLayout()
				}
				Thread {
					try {
						setOrientation(context, imgUrl, imgProduct)
					} catch (e: Exception) {
						e.printStackTrace()
					}
				}.start()
				Handler().postDelayed({
					val options = RequestOptions()
					options.apply {
						diskCacheStrategy(DiskCacheStrategy.ALL)
						centerCrop()
					}
					if (imgProduct != null) {
						Glide.with(context).load(imgUrl).apply(options).into(imgProduct)
					}
				}, 1000)
			}
		}

		private fun setOrientation(context: Context, finalUrl: String, imgItem: ImageView) {
			try {
				// Runs on the worker thread; submit().get() blocks until the bitmap is decoded and
				// throws on failure, which the catch logs.
				val imgResourceTemp: Bitmap = Glide.with(context).asBitmap().load(finalUrl).submit().get()
				if (imgResourceTemp.height > imgResourceTemp.width) {
					imgItem.post {
						// This check runs on the UI thread, where bind also writes boundUrl, so a
						// holder rebound to another URL skips the resize. A 300×400 bitmap becomes
						// 425 wide and 600 tall.
						if (boundUrl == finalUrl) {
							imgItem.layoutParams.height = imgResourceTemp.height + 200
							imgItem.layoutParams.width = imgResourceTemp.width + 125
							imgItem.requestLayout()
						}
					}
				}
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
	}
}
