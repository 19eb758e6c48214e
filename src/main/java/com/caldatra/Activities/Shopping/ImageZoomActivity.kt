/*
 * Shows a swipeable pager of images passed in the intent, kept in step with a horizontal strip of
 * indicators. onCreate reads a start position, a reviews flag and a JSON list of image strings
 * from the extras. It gives the same list to both adapters, so an index means the same image in
 * each, and selects the start position in both. Swiping the pager updates the strip through
 * onPageSelected. Tapping the strip arrives at onGeneralItemClick, which moves both views.
 */
package com.caldatra.Activities.Shopping

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.caldatra.Adapters.PicturesItemsAdapter
import com.caldatra.Adapters.SlideImagesAdapter
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Interfaces.OnGeneralItemClick
import com.caldatra.R
import com.caldatra.Utils.Session
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ImageZoomActivity : AppCompatActivity(), OnGeneralItemClick{

    private val imagesAdapter = SlideImagesAdapter()
    private val mAdapter = PicturesItemsAdapter()
    private val session = Session()
    private var mFirebaseAnalytics = AppFirebaseAnalytics()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_zoom)
        setToolbar()
        session.init(this)
        mFirebaseAnalytics.init(this, session.getAnalyticsId(), "Product_zoomImage")
        // The !! requires the launching intent to carry extras. If "position" is missing from
        // them, getInt returns 0, so the first image is shown.
        var selected = intent.extras?.getInt("position")!!
        val isReviews = intent.extras?.getBoolean("reviews")!!
        val t = object : TypeToken<List<String>>() {}
        // "images" must be a JSON array of strings. For example, ["a","b"] yields two pages and
        // two indicators.
        val list : MutableList<String> = Gson().fromJson(intent.extras?.getString("images"), t.type)
        mAdapter.PicturesItemsAdapter(list, this, false)
        mAdapter.changeSelected(selected)

        val ll = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rvIndicators)?.setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.rvIndicators)?.layoutManager = ll
        // This horizontal manager replaces the one set just above, so the strip scrolls sideways.
        findViewById<RecyclerView>(R.id.rvIndicators)?.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.rvIndicators)?.adapter = mAdapter

        imagesAdapter.SlideImagesAdapter(this, list, true, isReviews)
        findViewById<ViewPager>(R.id.mPager).adapter = imagesAdapter
        // The adapter is attached before currentItem is set, so the pager opens on the chosen
        // index. For example, position 2 opens the third image.
        findViewById<ViewPager>(R.id.mPager).currentItem  = selected
        findViewById<ViewPager>(R.id.mPager).setOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // Keeps the strip's highlight on the swiped-to index, which matches because both
            // adapters hold the same list.
            override fun onPageSelected(position: Int) {
                mAdapter.changeSelected(position)
            }
        })
    }

    private fun setToolbar() {
        setSupportActionBar(findViewById(R.id.main_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onGeneralItemClick(image: Int, value: Int) {
        // Only value 100 is handled, and image is taken as the list index. Any other value is
        // ignored.
        when(value){
            100 -> {
                mAdapter.changeSelected(image)
                // When the index differs from the current page, this also fires onPageSelected,
                // which calls changeSelected again with the same index.
                findViewById<ViewPager>(R.id.mPager).currentItem = image
            }
        }
    }

}
