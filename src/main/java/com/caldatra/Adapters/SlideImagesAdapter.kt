/*
 * Builds pager pages that each show one image, loaded with Glide from a string-resource prefix
 * plus a list entry. The SlideImagesAdapter method has to run before the pager asks for pages,
 * because it sets the lateinit context and inflater. With zoom on, pages use the zoom image view
 * and the zoom prefix. With zoom off, pages use the plain view, and a tap opens ImageZoomActivity
 * at the same position with the whole list passed as JSON. Each page view serves as its own key,
 * which isViewFromObject and destroyItem rely on.
 */
package com.caldatra.Adapters

import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.caldatra.Activities.Shopping.ImageZoomActivity
import com.caldatra.R
import com.google.gson.Gson

// Adapter for the multiviews of collections images
class SlideImagesAdapter : PagerAdapter() {

    // list of collections images
    private var imagesList : MutableList<String> = mutableListOf()

    // rest of the variables
    private lateinit var inflater: LayoutInflater
    private lateinit var context: Context
    private var zoom : Boolean = false
    private var reviews : Boolean = false

    // method fired for load the data on the adapter
    fun SlideImagesAdapter(context: Context, imagesList: MutableList<String>, zoom : Boolean, reviews: Boolean?){
        this.context = context
        this.imagesList = imagesList
        this.zoom = zoom
        inflater = LayoutInflater.from(context)
        // A null reviews flag is treated the same as false.
        if (reviews == null) {
            this.reviews = false
        } else {
            this.reviews = reviews
        }
    }

    // remove current page view
    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        container.removeView(view as View)
    }

    // return list images count
    override fun getCount(): Int {
        return imagesList.size
    }

    // create the page view for the given position
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = inflater.inflate(R.layout.slide_images, container, false)!!
        val imageView = view.findViewById<View>(R.id.imgCurrentImage) as ImageView
        val imageZoomView = view.findViewById<View>(R.id.imgCurrentImageZoom) as ImageView
        if (zoom) {
            var path = context.getString(R.string.picturesZoomUrl)
            // Review images get no prefix, so each entry is loaded as it stands.
            if (reviews) {
                path = ""
            }
            imageView.visibility = View.GONE
            val requestOptions = RequestOptions()
            requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL)
            requestOptions.fitCenter()
            Glide.with(context).load(path+imagesList[position]).apply(requestOptions)
                .placeholder(R.drawable.ic_placeholdershoes).into(imageZoomView)
        } else {
            val path = context.getString(R.string.picturesBaseUrl)
            imageZoomView.visibility = View.GONE
            imageView.setOnClickListener {
                val intent = Intent(context, ImageZoomActivity::class.java)
                // The list goes over as a JSON string, and position lets the zoom screen open at
                // the tapped image; tapping the third image sends 2.
                intent.putExtra("images", Gson().toJson(imagesList))
                intent.putExtra("position", position)
                // If ImageZoomActivity is already in the task, the activities above it are closed
                // rather than left on the stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                context.startActivity(intent)
            }
            val requestOptions = RequestOptions()
            requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL)
            requestOptions.centerCrop()
            val clockPlaceHolder = Glide.with(context).load(path+imagesList[position]).apply(requestOptions).centerCrop().centerInside().fitCenter().placeholder(R.drawable.ic_placeholdershoes)
            clockPlaceHolder.into(imageView)
        }
        // The inflated view is both added to the container and returned as the page key, so
        // isViewFromObject can match it and destroyItem can remove it.
        container.addView(view, 0)
        return view
    }

    // check if the view which is being returned is associated with the instantiateItem method
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    // no state is saved
    override fun saveState(): Parcelable? {
        // Returning null means the pager keeps no adapter state to restore.
        return null
    }
}
