/*
 * Shows a list of banner configurations as ViewPager pages, where each page is an image that Glide
 * loads from the config's mobile image URL and that reports clicks to an OnFixesClick listener.
 * The BannerImagesAdapterDesign method must run before the pager asks for pages, because it fills
 * the lateinit context, listener, inflater and pager fields. For each page, instantiateItem first
 * sizes the pager and image from the config's mobile image height. It then starts a thread that
 * fetches the same URL as a Bitmap through setOrientation and posts resizeComponent back to the
 * image view, which resets both heights from the bitmap's height and the screen density. The
 * loaders map ties each page view to its thread so destroyItem can interrupt it.
 */
package com.ixtetec.Adapters.ReDesign

import android.content.Context
import android.graphics.Bitmap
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
import com.caldatra.Network.BannerConfigs
import com.caldatra.R
import com.caldatra.Utils.Utilities

class BannerImagesAdapterDesign : PagerAdapter() {
    /**
     * Starts as an empty list, so getCount returns 0 until the initializer method sets the real
     * list.
     */
    private var imagesList: List<BannerConfigs> = ArrayList()
    private lateinit var context: Context
    private lateinit var listener: OnFixesClick
    private lateinit var inflater: LayoutInflater
    private lateinit var pager: ViewPager
    /**
     * Keyed by the page View that instantiateItem returns; an entry stays here until destroyItem
     * removes it, even after its thread has finished.
     */
    private val loaders = HashMap<Any, Thread>()

    /**
     * This is an ordinary method rather than a constructor, so callers must invoke it on the
     * instance before the adapter is used; otherwise the first read of any lateinit field throws
     * UninitializedPropertyAccessException.
     */
    fun BannerImagesAdapterDesign(
        context: Context, imagesList: List<BannerConfigs>,
        listener: OnFixesClick, mPagerBanner: ViewPager
    ) {
        this.context = context
        this.imagesList = imagesList
        this.pager = mPagerBanner
        this.listener = listener
        inflater = LayoutInflater.from(context)
    }


    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        // If the thread is still waiting in setOrientation, the interrupt makes Glide's get()
        // throw; setOrientation catches that and returns null, so the posted resizeComponent
        // leaves the sizes unchanged.
        loaders.remove(view)?.interrupt()
        container.removeView(view as View?)
    }

    override fun getCount(): Int {
        return imagesList.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // instantiateItem returns the page View itself as the key, so a page matches only its own
        // view.
        return view == `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view: View? = inflater.inflate(R.layout.slide_images_banner, container, false)
        val imgCurrentImage = view!!.findViewById<View>(R.id.imgBannerImage) as ImageView?

        imgCurrentImage!!.setOnClickListener {
            // position is captured when the page is created, so a click reports whatever config
            // sits at that index of imagesList at click time.
            listener.onFixesClick(imagesList[position])
        }

        // DiskCacheStrategy.ALL asks Glide to keep both the downloaded data and the decoded image
        // on disk.
        val req: RequestOptions = RequestOptions()
        req.diskCacheStrategy(DiskCacheStrategy.ALL)

        // A config whose mobileImage is null throws NullPointerException here, before the page is
        // added.
        val mobileImageSize = imagesList[position].mobileImage!!


        val finalUrl = imagesList[position].mobileImage!!.url
        var mFinalBitmap: Bitmap? = null
        // Runs off the main thread because setOrientation blocks until Glide delivers the bitmap;
        // view changes go through post so that they run on the UI thread.
        Thread {
            try {
                mFinalBitmap = setOrientation(context, finalUrl)
                val loaded = mFinalBitmap
                imgCurrentImage.post {
                    // loaded is a read-only copy of the bitmap for the posted lambda; after the
                    // resize, both views request layout so that the new heights take effect.
                    resizeComponent(loaded, this.pager, imgCurrentImage)
                    this.pager.requestLayout()
                    imgCurrentImage.requestLayout()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }.also { loaders[view] = it }.start()

        // Displays the image independently of the background fetch, which is used only to size the
        // views.
        Glide.with(context).load(finalUrl).apply(req).into(imgCurrentImage)

        // Gives the pager and image a starting height from mobileImage.height through
        // Utilities().pxFromDp; the posted resizeComponent may replace this height later.
        if (mFinalBitmap == null) {
            this.pager.layoutParams.height = Utilities().pxFromDp(context, mobileImageSize.height)
            imgCurrentImage.layoutParams.height =
                Utilities().pxFromDp(context, mobileImageSize.height)
        } else {
            this.pager.layoutParams.height = Utilities().pxFromDp(context, mobileImageSize.height)
            imgCurrentImage.layoutParams.height =
                Utilities().pxFromDp(context, mobileImageSize.height)
        }
        // The page is inserted at child index 0 of the container.
        container.addView(view, 0)

        return view
    }

    /**
     * Does nothing for a null bitmap. Otherwise it picks an amount to subtract from the bitmap's
     * pixel height, based on the density bucket and the height band, and passes the result through
     * Utilities().pxFromDp to set both heights. Heights below 100 or above 800 keep the default of
     * 5.
     */
    private fun resizeComponent(
        bitmap: Bitmap?,
        pager: ViewPager,
        imgCurrentImage: ImageView
    ) {
        val density = context.resources.displayMetrics.density

        // Amount subtracted when the bitmap is exactly 800 px high
        var subtractFullViewHeight = 50
        // Amount subtracted for any other bitmap height
        var subtractViewHeight = 5

        if (bitmap != null) {
            // Below density 1 only the default amounts apply: an 800 px bitmap becomes 750, and
            // any other height loses 5.
            if (density < 1) {
                subtractViewHeight = 5
            } else if (density >= 1 && density < 2) {
                subtractFullViewHeight = 320

                if (601 <= bitmap.height && bitmap.height <= 799) subtractViewHeight =
                    270
                if (501 <= bitmap.height && bitmap.height <= 600) subtractViewHeight = 240
                if (401 <= bitmap.height && bitmap.height <= 500) subtractViewHeight = 220
                if (301 <= bitmap.height && bitmap.height <= 400) subtractViewHeight = 180
                if (201 <= bitmap.height && bitmap.height <= 300) subtractViewHeight = 110
                if (151 <= bitmap.height && bitmap.height <= 200) subtractViewHeight = 80
                if (100 <= bitmap.height && bitmap.height <= 150) subtractViewHeight = 33

            } else if (density >= 2 && density < 3) {
                // Example: at density 2.5, a 350 px bitmap falls in the 301 to 400 band, so 350 −
                // 180 = 170 goes to pxFromDp; an 800 px bitmap gives 800 − 260 = 540.
                subtractFullViewHeight = 260

                if (601 <= bitmap.height && bitmap.height <= 799) subtractViewHeight =
                    220
                if (501 <= bitmap.height && bitmap.height <= 600) subtractViewHeight = 190
                if (401 <= bitmap.height && bitmap.height <= 500) subtractViewHeight = 220
                if (301 <= bitmap.height && bitmap.height <= 400) subtractViewHeight = 180
                if (201 <= bitmap.height && bitmap.height <= 300) subtractViewHeight = 110
                if (151 <= bitmap.height && bitmap.height <= 200) subtractViewHeight = 60
                if (100 <= bitmap.height && bitmap.height <= 150) subtractViewHeight = 30

            } else if (density >= 3 && density < 4) {
                subtractFullViewHeight = 380

                if (601 <= bitmap.height && bitmap.height <= 799) subtractViewHeight =
                    320
                if (501 <= bitmap.height && bitmap.height <= 600) subtractViewHeight = 280
                if (401 <= bitmap.height && bitmap.height <= 500) subtractViewHeight = 220
                if (301 <= bitmap.height && bitmap.height <= 400) subtractViewHeight = 180
                if (201 <= bitmap.height && bitmap.height <= 300) subtractViewHeight = 110
                if (151 <= bitmap.height && bitmap.height <= 200) subtractViewHeight = 93
                if (100 <= bitmap.height && bitmap.height <= 150) subtractViewHeight = 38

            } else if (density >= 4 && density < 5) {
                subtractFullViewHeight = 400

                if (601 <= bitmap.height && bitmap.height <= 799) subtractViewHeight =
                    340
                if (501 <= bitmap.height && bitmap.height <= 600) subtractViewHeight = 300
                if (401 <= bitmap.height && bitmap.height <= 500) subtractViewHeight = 220
                if (301 <= bitmap.height && bitmap.height <= 400) subtractViewHeight = 180
                if (201 <= bitmap.height && bitmap.height <= 300) subtractViewHeight = 110
                if (151 <= bitmap.height && bitmap.height <= 200) subtractViewHeight = 105
                if (100 <= bitmap.height && bitmap.height <= 150) subtractViewHeight = 40

            } else {
                // Density 5 and above use the same amounts as the 4 to 5 bucket.
                subtractFullViewHeight = 400

                if (601 <= bitmap.height && bitmap.height <= 799) subtractViewHeight =
                    340
                if (501 <= bitmap.height && bitmap.height <= 600) subtractViewHeight = 300
                if (401 <= bitmap.height && bitmap.height <= 500) subtractViewHeight = 220
                if (301 <= bitmap.height && bitmap.height <= 400) subtractViewHeight = 180
                if (201 <= bitmap.height && bitmap.height <= 300) subtractViewHeight = 110
                if (151 <= bitmap.height && bitmap.height <= 200) subtractViewHeight = 105
                if (100 <= bitmap.height && bitmap.height <= 150) subtractViewHeight = 40

            }
            // Exactly 800 is the only height that uses subtractFullViewHeight; a 799 px bitmap
            // takes the 601 to 799 band instead.
            if (bitmap.height == 800) {
                pager.layoutParams.height =
                    Utilities().pxFromDp(context, (bitmap.height - subtractFullViewHeight).toFloat())
                imgCurrentImage.layoutParams.height =
                    Utilities().pxFromDp(context, (bitmap.height - subtractFullViewHeight).toFloat())
            } else {
                pager.layoutParams.height =
                    Utilities().pxFromDp(context, (bitmap.height - subtractViewHeight).toFloat())
                imgCurrentImage.layoutParams.height =
                    Utilities().pxFromDp(context, (bitmap.height - subtractViewHeight).toFloat())
            }
        }

    }

    /**
     * Blocks on Glide's submit().get() until the bitmap is decoded, which is why it is called only
     * from the loader thread; any failure, including an interrupt, is printed and yields null.
     */
    private fun setOrientation(context: Context, finalUrl: String?): Bitmap? {
        var mFinalBitmap: Bitmap? = null

        try {
            mFinalBitmap = Glide.with(context).asBitmap().load(finalUrl).submit().get()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return mFinalBitmap
    }


    /**
     * Returning null means the pager restores no adapter state after it is recreated.
     */
    override fun saveState(): Parcelable? {
        return null
    }
}
