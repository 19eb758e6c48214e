/*
 * Pages tutorial sections in a ViewPager, each page showing a Glide-loaded image, a title and a
 * description. The setup method TutorialSectionsAdapter must run first, since it sets the context,
 * list and inflater that instantiateItem reads. Each page's view is also the key returned to the
 * pager, which is why isViewFromObject compares the two directly and destroyItem casts the key
 * back to a View.
 */
package com.ixtetec.Adapters

import android.content.Context
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.ixtetec.Clases.TutorialSections
import com.caldatra.R

class TutorialSectionsAdapter : PagerAdapter() {

    private lateinit var context: Context
    private var sectionsList: List<TutorialSections> = ArrayList()
    private lateinit var inflater: LayoutInflater

    fun TutorialSectionsAdapter(context: Context, sectionsList: List<TutorialSections>){
        this.context = context
        this.sectionsList = sectionsList
        inflater = LayoutInflater.from(context)
    }

    override fun getCount(): Int {
        return sectionsList.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = inflater.inflate(R.layout.sections_fragment, container, false)
        val sectionImage: ImageView = view.findViewById(R.id.section_image)
        val sectionTitle: TextView = view.findViewById(R.id.section_title)
        val sectionDescription: TextView = view.findViewById(R.id.section_description)

        val option = RequestOptions()
        option.diskCacheStrategy(DiskCacheStrategy.ALL)
        option.fitCenter()

        // Glide caches the image on disk under the ALL strategy and scales it to fit inside the
        // ImageView with fitCenter.
        Glide.with(context).load(sectionsList[position].sectionImage).apply(option).into(sectionImage);
        sectionTitle.text = sectionsList[position].sectionTitle
        sectionDescription.text = sectionsList[position].sectionDescription

        // The pager does not attach the page itself, so it is added to the container here; index 0
        // places it first among the children.
        container.addView(view, 0)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        val v = view as View
        container.removeView(v)
    }

    /**
     * Returning null means the adapter keeps no state of its own to restore.
     */
    override fun saveState(): Parcelable? {
        return null
    }

}
