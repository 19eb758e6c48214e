/*
 * Feeds a ViewPager with one banner slide per FixesResponse, each showing a remotely loaded image.
 * For each slide, instantiateItem adds the view at once, downloads the bitmap on a new thread, and
 * posts a Runnable to the main thread. For landscape images, that Runnable resizes both the pager
 * and the image view before Glide draws the bitmap. Because every landscape slide writes the
 * shared pager height, the slide whose download finishes last decides it. The BannerImagesAdapter
 * method must run before the pager asks for pages, since inflater, context and pager are lateinit.
 */
package com.caldatra.Adapters

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.caldatra.Interfaces.OnFixesClick
import com.caldatra.Network.FixesResponse
import com.caldatra.R

import kotlin.math.roundToInt

class BannerImagesAdapter(): PagerAdapter() {

    private lateinit var inflater: LayoutInflater
    private lateinit var listener: OnFixesClick
    private lateinit var context: Context
    private var imagesList = mutableListOf<FixesResponse>()
    private lateinit var pager: ViewPager

    fun BannerImagesAdapter(context: Context, imagesList: MutableList<FixesResponse>, listener: OnFixesClick, mPagerBanner: ViewPager) {
        this.context = context
        this.imagesList = imagesList
        this.listener = listener
        this.pager = mPagerBanner
        this.inflater = LayoutInflater.from(context)
    }

    /**
     * Removes the exact view that instantiateItem returned, which also serves as the page's key.
     */
    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        container.removeView(view as View)
    }

    override fun getCount() = imagesList.size

    /**
     * Pages are keyed by their own view, so identity with the returned view is the match.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = inflater.inflate(R.layout.slide_images_banner, container, false)
        val imgBannerImage: ImageView = view.findViewById(R.id.imgBannerImage)

        // Images are cached on disk in every form and scaled to fit inside the view without
        // cropping.
        val requestOptions = RequestOptions()
        requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter()


        var imageUrl = ""

        // fall back to the default image when there is no mobile image
        if(imagesList[position].mobileImage.isNullOrEmpty()) {
            imageUrl = imagesList[position].image
        } else {
            imageUrl = imagesList[position].mobileImage
        }

        var bitmap: Bitmap? = null

        // bitmap is read on the main thread once the download thread has finished with it; if the
        // download failed it is null and this slide shows no image.
        val showBitmap = Runnable {
            if(bitmap != null) {
                // Only landscape bitmaps change heights; square and portrait ones keep the sizes
                // from the slide layout.
                if(bitmap!!.width > bitmap!!.height) {
                    // horizontal
                    val scale: Float = context.resources.displayMetrics.density

                    // The extra height is a dp amount chosen by density band, multiplied by
                    // density: density 1.5 gives round(28 × 1.5) = 42 px, and density 2.625 gives
                    // round(50 × 2.625) = 131 px.
                    val margin = when {
                        scale < 1.0F -> {
                            (50 * scale).roundToInt()
                        }
                        scale >= 1.0F && scale < 2.0 -> {
                            (28 * scale).roundToInt()
                        }
                        scale >= 2.0F && scale < 3.0 -> {
                            (50 * scale).roundToInt()
                        }
                        scale >= 3.0F && scale < 4.0 -> {
                            (85 * scale).roundToInt()
                        }
                        scale >= 4.0F && scale < 5.0 -> {
                            (95 * scale).roundToInt()
                        }
                        else -> {
                            (60 * scale).roundToInt()
                        }
                    }

                    // Example: a 300 px tall bitmap at density 2.0 gets 300 + 100 = 400 px, while
                    // one 60 px tall gets 60 + 50 = 110 px at any density.
                    if(bitmap!!.height > 80) {
                        // si es más grande que 80, ajuste de acuerdo al tamaño
                        pager.layoutParams.height =  bitmap!!.height + margin
                        imgBannerImage.layoutParams.height =  bitmap!!.height + margin
                    } else {
                        // si es más chico que 80, ajuste mínimo
                        pager.layoutParams.height = bitmap!!.height + 50
                        imgBannerImage.layoutParams.height = bitmap!!.height + 50
                    }

                }

                // display image according to orientation
                Glide.with(context).load(bitmap).apply(requestOptions).into(imgBannerImage)
            }
        }

        // Handler() binds to the looper of the calling thread, which is the main thread when the
        // ViewPager instantiates pages, so showBitmap runs there.
        val mainHandler = Handler()
        val thread = object : Thread() {
            override fun run() {
                try {
                    // Glide's submit().get() blocks until the download ends, which is why it runs
                    // on this worker thread rather than the main thread.
                    bitmap = setOrientation(context, imageUrl)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Posted even when the download failed, so the Runnable always runs and checks for
                // null itself.
                mainHandler.post(showBitmap)
            }
        }
        thread.start()




        // The page is attached before its image arrives, and it stays empty until showBitmap runs.
        container.addView(view, 0)


        return view
    }

    /**
     * Only downloads the bitmap at full size; any failure is printed and becomes null.
     */
    private fun setOrientation(context: Context, finalUrl: String): Bitmap? {
        try {
            return Glide.with(context)
                .asBitmap()
                .load(finalUrl)
                .submit()
                .get()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Returning null means none of the adapter's state is saved with the pager's instance state.
     */
    override fun saveState(): Parcelable? {
        return null
    }
}
