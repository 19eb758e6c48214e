/*
 * Shows each product of an order as a card with name, brand, size, quantity and a formatted
 * subtotal, plus either a row of the order's status steps or a fallback status container.
 * ItemsOrderAdapter(...) sets the list that getItemCount and onBindViewHolder read. The context
 * that bind uses is captured from the parent in onCreateViewHolder. For the image, each bind
 * starts a worker thread that fetches the thumbnail as a bitmap to resize portrait images, and one
 * second later Glide loads the same URL into the view.
 */
package com.caldatra.Adapters

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Environment
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.caldatra.Network.ProductsOrderDetail
import com.caldatra.R
import com.caldatra.Utils.Utilities
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import java.io.File
import java.io.FileOutputStream

class ItemsOrderAdapter: RecyclerView.Adapter<ItemsOrderAdapter.ViewHolder>() {
	/**
	 * Starts empty, so the list shows no rows until ItemsOrderAdapter(...) replaces it.
	 */
	private var itemsList = listOf<ProductsOrderDetail>()
	private lateinit var context: Context

	fun ItemsOrderAdapter(itemsList: List<ProductsOrderDetail>) {
		this.itemsList = itemsList
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
		val inflater = LayoutInflater.from(parent.context)
		// Captured here because onBindViewHolder passes it to bind; RecyclerView creates a holder
		// before binding it, so the field is set by then.
		context = parent.context
		val itemView = inflater.inflate(R.layout.item_orders_item, parent, false)
		return ViewHolder(itemView)
	}

	override fun getItemCount(): Int = itemsList.size

	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		val item = itemsList[position]
		holder.bind(item, context)
	}

	fun store(bm: Bitmap, fileName: String, context: Context) : File {
		val path = "${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)}/ExampleShop/"
		val dir = File(path).also {
			it.mkdir()
		}
		var file= File(dir, "$fileName.jpg")
		// Pick the first free name with a numeric suffix
		if(file.exists()){
			var fileAux= File(dir, "${fileName}_1.jpg")
			var loop=true
			var i=1
			while(loop){
				if(fileAux.exists()){
					i++
					fileAux= File(dir, "${fileName}_$i.jpg")
				}else{
					loop=false
					file=fileAux
				}
			}
		}
		try {
			file.createNewFile()
			val fOut= FileOutputStream(file, true)
			try {
				bm.compress(Bitmap.CompressFormat.JPEG, 60, fOut)
				fOut.flush()
			} finally {
				fOut.close()
			}
			MediaScannerConnection.scanFile(context, arrayOf(file.toString()),null) { path, uri ->
				Log.i("ExternalStorage", "Scanned $path:")
				Log.i("ExternalStorage", "-> uri=$uri")
			}
		} catch (e : java.lang.Exception) {
			e.printStackTrace()
		}
		return file
	}

	class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
		private val rvOrderPipeline = itemView.findViewById<RecyclerView>(R.id.rvOrderPipeline)
		private val mAdapterPipeline = OrderTrackingPipelineAdapter()
		private val llStatusContainer = itemView.findViewById<RelativeLayout>(R.id.llStatusContainer)
		private val tvProductName = itemView.findViewById<TextView>(R.id.tvProductName)
		private val tvProductBrand = itemView.findViewById<TextView>(R.id.tvProductBrand)
		private val tvProductSize = itemView.findViewById<TextView>(R.id.tvProductSize)
		private val tvProductQuantity = itemView.findViewById<TextView>(R.id.tvProductQuantity)
		private val tvProductSubtotal = itemView.findViewById<TextView>(R.id.tvProductSubtotal)
		private val imgProduct = itemView.findViewById<ImageView>(R.id.imgProduct)
		/**
		 * Read once from the inflated layout, before any bind changes the params; setOrientation
		 * restores these for square and landscape images.
		 */
		private val imgDefaultHeight = imgProduct?.layoutParams?.height
		private val imgDefaultWidth = imgProduct?.layoutParams?.width

		fun bind(item: ProductsOrderDetail, context: Context) {
			tvProductName?.text = item.productDescription
			tvProductBrand?.text = "Marca: ${item.brand}"
			tvProductBrand?.visibility = if (item.brand.isNullOrEmpty()) View.GONE else View.VISIBLE
			tvProductSize?.text = "Talla: ${item.size}"
			tvProductQuantity?.text = "Cantidad: ${item.quantity}"
			// The subtotal must not be null, because `!!` throws otherwise; the gray label and the
			// green formatted amount are joined into one spanned text.
			tvProductSubtotal?.text = TextUtils.concat(Utilities().generateSpannableGray(context, "Subtotal: "), Utilities().generateSpannableGreen(context, Utilities().numberFormat(item.subtotal!!.toFloat())))
			// With a status, the step pipeline shows and the status container hides; without one,
			// it is the reverse.
			if (item.orderStatus != null) {
				val orderStatus = item.orderStatus!!
				val statusSteps = orderStatus.steps
				// The holder keeps one pipeline adapter and hands it the steps and current index
				// on each bind; a fresh FlexboxLayoutManager lays the steps in a row, spread to
				// the edges and aligned at the bottom.
				mAdapterPipeline.OrderTrackingPipelineAdapter(statusSteps, orderStatus.current)
				val layoutManager = FlexboxLayoutManager(context)
				layoutManager.flexDirection = FlexDirection.ROW
				layoutManager.justifyContent = JustifyContent.SPACE_BETWEEN
				layoutManager.alignItems = AlignItems.FLEX_END
				rvOrderPipeline?.apply {
					setHasFixedSize(true)
					this.layoutManager = layoutManager
					adapter = mAdapterPipeline
					visibility = View.VISIBLE
				}
				llStatusContainer?.visibility = View.GONE
			} else {
				rvOrderPipeline?.visibility = View.GONE
				llStatusContainer?.visibility = View.VISIBLE
			}
			if (imgProduct != null) {
				// Swaps every "normal" in the URL for "thumbs". A null image gives an empty URL.
				val imgUrl = item.image?.replace("normal", "thumbs") ?: ""
				// Fetching the bitmap blocks, so it runs on its own thread; the layout change it
				// makes is posted back to the view.
				Thread {
					try {
						setOrientation(context, imgUrl, imgProduct)
					} catch (e: Exception) {
						e.printStackTrace()
					}
				}.start()
				// Handler() uses the looper of the calling thread, which is the UI thread during
				// bind; after 1000 ms Glide loads the same URL, caches source and resized data on
				// disk, and fits the image inside the view.
				Handler().postDelayed({
					val options = RequestOptions()
					options.apply {
						diskCacheStrategy(DiskCacheStrategy.ALL)
						fitCenter()
					}
					if (imgProduct != null) {
						Glide.with(context).load(imgUrl).apply(options).into(imgProduct)
					}
				}, 1000)

			}
		}

		/**
		 * Only portrait bitmaps (height > width) change the view size. For example, 300×400 gives
		 * a view 425 wide and 600 tall. Square and landscape bitmaps restore the original size.
		 */
		private fun setOrientation(context: Context, finalUrl: String, imgItem: ImageView) {
			try {
				// submit().get() waits for the decoded bitmap and throws if loading fails; the
				// catch only logs the error.
				val imgResourceTemp: Bitmap = Glide.with(context).asBitmap().load(finalUrl).submit().get()
				// The layout params are changed on the UI thread through post, and requestLayout
				// then applies them.
				imgItem.post {
					if (imgResourceTemp.height > imgResourceTemp.width) {
						imgItem.layoutParams.height = imgResourceTemp.height + 200
						imgItem.layoutParams.width = imgResourceTemp.width + 125
					} else if (imgDefaultHeight != null && imgDefaultWidth != null) {
						imgItem.layoutParams.height = imgDefaultHeight
						imgItem.layoutParams.width = imgDefaultWidth
					}
					imgItem.requestLayout()
				}
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
	}

}
