/*
 * Builds the home screen from server-defined blocks and keeps the cart summary card up to date.
 * After the view exists, getHomeInfo fetches the active blocks in position order and dispatches
 * each one by blockTypeId to an inflate method, which inserts it into llHomeContainer at a running
 * index. It then fills the categories, benefits, newsletter and, for active sessions, the
 * recommended and recently viewed product rows. Clicks from adapters arrive through the listener
 * interfaces, and most end in verifyAction, which opens a product list, a product detail or a
 * browser. Countdown runnables and banner timers are kept in lists so onStart, onStop and
 * onDestroyView can restart or stop them.
 */
package com.caldatra.Fragments.Home

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.ixtetec.Activities.Products.ProductDetailActivity
import com.ixtetec.Activities.Shopping.ReDesign.ShoppingBagActivity
import com.ixtetec.Adapters.GridsBlockAdapter
import com.ixtetec.AdaptersNew.ProductsAdapter
import com.ixtetec.Fragments.ReDesign.CategoryExplorer.ProductListFragment
import com.caldatra.R
import com.caldatra.Adapters.BannerImagesAdapter
import com.caldatra.Adapters.BenefitBlockAdapter
import com.caldatra.Adapters.CategoryBlockAdapter
import com.caldatra.Adapters.FixesAdapter
import com.caldatra.Adapters.PicturesItemsAdapter
import com.caldatra.Adapters.StoriesBlockAdapter
import com.caldatra.Clases.BrandBlock
import com.caldatra.Clases.ItemsCategories
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Interfaces.OnBrandClick
import com.caldatra.Interfaces.OnCategoryBlockClick
import com.caldatra.Interfaces.OnFixesClick
import com.caldatra.Interfaces.OnGeneralItemClick
import com.caldatra.Interfaces.OnItemsCategoriesClick
import com.caldatra.Interfaces.OnStorieClick
import com.caldatra.Network.AdminServices
import com.caldatra.Network.BannerConfigs
import com.caldatra.Network.CallToActionResponse
import com.caldatra.Network.CategoryMenuButtonResponse
import com.caldatra.Network.ConfigsBannerResponse
import com.caldatra.Network.ConfigsItemsResponse
import com.caldatra.Network.ConfigsStoryResponse
import com.caldatra.Network.DataQueryFiltro
import com.caldatra.Network.HomeBlocksResponse
import com.caldatra.Network.ProductsCart
import com.caldatra.Network.QueryFiltro
import com.caldatra.Network.RetrofitClient
import com.caldatra.Utils.Session
import com.caldatra.Utils.Utilities
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class HomeFragment : Fragment(), OnStorieClick, OnItemsCategoriesClick, OnBrandClick,
    OnCategoryBlockClick, OnGeneralItemClick, OnFixesClick {

    /**
     * Request code for the shopping bag and product detail screens; onActivityResult ignores it
     * and refreshes the cart after any returning activity.
     */
    private val REQUEST_SHOPPING_CART = 101

    private val utils = Utilities()

    /**
     * Adapters are fields, not locals, so the recommended and recently viewed rows keep the same
     * instance across reloads.
     */
    private val recentlyProductsAdapter = ProductsAdapter()
    private val recommendedProductsAdapter = ProductsAdapter()

    private var recentlyProductsList: List<ItemsCategories> = ArrayList()
    private var recommendedProductsList: List<ItemsCategories> = ArrayList()

    /**
     * Holds the products of the last cart response; getInfoCart clears it before each request and
     * then replaces it with the response's list.
     */
    private var itemList: MutableList<ProductsCart> = arrayListOf()

    private val session = Session()

    //View Section
    var customView: View? = null
    /**
     * System inflater used for every dynamic block; blocks are inflated with a null parent, so
     * their margins come from the LayoutParams passed to addView.
     */
    var customInflater: LayoutInflater? = null
    /**
     * llHomeContainer, the parent that receives every server-defined block at the index chosen by
     * getHomeInfo.
     */
    var customContainer: ViewGroup? = null

    //Countdown Data
    val handlerCountdown = Handler()
    /**
     * Only the most recently built countdown; countdownRunnables keeps all of them for the
     * lifecycle callbacks.
     */
    var runnableCountdown: Runnable? = null
    private val countdownRunnables: MutableList<Runnable> = arrayListOf()
    /**
     * Every auto-swipe Timer started for a banner block, so onDestroyView can cancel them when the
     * views go away.
     */
    private val bannerTimers: MutableList<Timer> = arrayListOf()

    lateinit var retrofitClient: AdminServices
    private val mFirebaseAnalytics = AppFirebaseAnalytics()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        customView = inflater.inflate(R.layout.fragment_home, container, false)
        customInflater = requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        customContainer = customView?.findViewById<ViewGroup>(R.id.llHomeContainer) as ViewGroup
        return customView
    }

    /**
     * Everything here needs the view from onCreateView, because both coroutines look up views
     * through the fragment's view.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        session.init(requireContext())
        mFirebaseAnalytics.init(requireContext(), session.getAnalyticsId(), "Module_Home")
        // Assigned before either coroutine is launched, because getInfoCart and getHomeInfo both
        // call through this lateinit service.
        retrofitClient = RetrofitClient.buildService(AdminServices::class.java, requireContext())
        // Cart refresh and home loading run as separate main-thread coroutines; neither waits for
        // the other, and they interleave only at their await points.
        GlobalScope.launch(Dispatchers.Main) {
            getInfoCart()
        }
        val goShopping = view?.findViewById<Button>(R.id.btnGoShopping)
        goShopping?.setOnClickListener {
            val shoppingBagIntent = Intent(requireContext(), ShoppingBagActivity::class.java)
            // The shopping bag opens with no payment method chosen (flag false, id 0) and is
            // started for a result so the cart card refreshes on return.
            shoppingBagIntent.putExtra("paymentMethodSelected", false)
            shoppingBagIntent.putExtra("paymentMethodId", 0)
            shoppingBagIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivityForResult(shoppingBagIntent, REQUEST_SHOPPING_CART)
        }
        GlobalScope.launch(Dispatchers.Main) {
            getHomeInfo()
        }
    }

    /**
     * ---- Methods to inflate every block by type ----
     */

    private fun inflateTextBlock(params: HomeBlocksResponse, position: Int) {
        // Builds a title/message block. Every configs!! throws when configs is null; that
        // exception is not caught here, so it reaches getHomeInfo's catch and the remaining blocks
        // are not built.
        val textBlockView = customInflater?.inflate(R.layout.home_textblock, null)
        val textBlockContainer = textBlockView as LinearLayout
        val tvTextBlockTittle = textBlockContainer.findViewById<TextView>(R.id.tvTittle)
        val tvTextBlockMessage = textBlockContainer.findViewById<TextView>(R.id.tvMessage)
        val tvLink = textBlockContainer.findViewById<TextView>(R.id.tvLink)
        val linkContainer = textBlockContainer.findViewById<LinearLayout>(R.id.goToLink)
        val cta:CallToActionResponse? = params.configs!!.cta

        //Layout Params inflater
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        // 8dp top and bottom spacing, converted to pixels for the current display density.
        val tvTopMargin = utils.pxFromDp(requireContext(), 8f)
        val tvBottomMargin = utils.pxFromDp(requireContext(), 8f)

        layoutParams.setMargins(0, tvTopMargin, 0, tvBottomMargin)

        tvTextBlockTittle.text = params.configs!!.title
        tvTextBlockMessage.text = params.configs!!.message
        // The link row's visibility is changed only when a cta exists; without one it keeps
        // whatever visibility the layout gives it.
        if(params.configs!!.cta != null){
            tvLink.text = params.configs!!.cta!!.text
            linkContainer.setOnClickListener(){

            }

            // A cta with null or empty text hides the link row, so an empty link is never shown.
            if(params.configs!!.cta!!.text.isNullOrEmpty()){
                linkContainer.visibility = View.GONE
            }
            else{
                linkContainer.visibility = View.VISIBLE
            }
        }
        // Insertion at position keeps the blocks in the order getHomeInfo assigns.
        customContainer?.addView(textBlockContainer, position, layoutParams)
    }

    /**
     * Builds a grid block as a vertical list whose items report clicks back to this fragment; any
     * failure is printed and the block is left out.
     */
    private fun inflateGridBlock(params: HomeBlocksResponse, position: Int) {
        try {
            val gridView = customInflater!!.inflate(R.layout.home_gridblock, null)
            val gridContainer = gridView as LinearLayout

            //Layout Params inflater
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )

            val tvTopMargin = utils.pxFromDp(requireContext(), 8f)
            val tvBottomMargin = utils.pxFromDp(requireContext(), 8f)
            val tvLeftMargin = utils.pxFromDp(requireContext(), 0f)
            val tvRightMargin = utils.pxFromDp(requireContext(), 0f)

            layoutParams.setMargins(
                tvLeftMargin,
                tvTopMargin,
                tvRightMargin,
                tvBottomMargin
            )

            val rvGridItems = gridContainer.findViewById<RecyclerView>(R.id.rvGridItems)
            val mAdapter = GridsBlockAdapter()
            // The adapter is filled through its GridsBlockAdapter method with the grid items, a
            // context and this fragment as the click listener.
            mAdapter.GridsBlockAdapter(params.configs!!.grid, context!!, this@HomeFragment)
            rvGridItems?.setHasFixedSize(true)
            rvGridItems?.layoutManager = LinearLayoutManager(context!!)
            // The adapter built above is set directly.
            rvGridItems?.adapter = mAdapter
            customContainer?.addView(gridContainer, position, layoutParams)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds a banner with a live countdown to configs.eventDate. While the event is in the future
     * the days, hours, minutes and seconds are redrawn every second; once it has passed the banner
     * switches to its finish image, the counter is hidden, and the cta becomes clickable.
     */
    private fun inflateCountdownBlock(params: HomeBlocksResponse, position: Int) {
        val countdownBlockView = customInflater?.inflate(R.layout.home_countdown_block, null)
        val mainBannerImage = countdownBlockView?.findViewById<ImageView>(R.id.imgBannerCountdown)
        val tvDays = countdownBlockView?.findViewById<TextView>(R.id.tvCountdownDays)
        val tvHours = countdownBlockView?.findViewById<TextView>(R.id.tvCountdownHours)
        val tvMinutes = countdownBlockView?.findViewById<TextView>(R.id.tvCountdownMinutes)
        val tvSeconds = countdownBlockView?.findViewById<TextView>(R.id.tvCountdownSeconds)
        val countDownContainer = countdownBlockView?.findViewById<LinearLayout>(R.id.containerCountDown)

        var imageResponsive = ""
        var imageResponsiveFinishDate = ""

        try {
            // Banner settings arrive as raw JSON; a missing or malformed banner is printed and
            // leaves both image URLs at their initial values.
            val convertedObject = parseBannerConfigs(params.configs!!.banner!!)
            imageResponsive = convertedObject.responsive
            imageResponsiveFinishDate = convertedObject.responsiveFinishDate
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val bannerCta: CallToActionResponse? = params.configs!!.cta

        //Layout Params inflater
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        val tvTopMargin = utils.pxFromDp(requireContext(), 8f)
        val tvBottomMargin = utils.pxFromDp(requireContext(), 8f)

        layoutParams.setMargins(0, tvTopMargin, 0, tvBottomMargin)
        if (mainBannerImage != null) {
            // The starting image is loaded once here; the runnable swaps in the finish image only
            // after the event date has passed.
            Glide.with(requireContext())
                .load(imageResponsive)
                .apply(
                    RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                )
                .into(mainBannerImage)
        }

        // ISO-8601 pattern with milliseconds and an X zone designator, for example
        // 2030-01-01T00:00:00.000Z, so the parsed value is an absolute instant.
        val dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSX"

        runnableCountdown = object : Runnable {
            override fun run() {
                try{
                    // Reposting comes first so the next tick is queued even when parsing below
                    // throws; the finished branch cancels that queued tick with removeCallbacks.
                    handlerCountdown.postDelayed(this,1000)
                    val sdf = SimpleDateFormat(dateFormat)
                    val dateCountdown = sdf.parse(params.configs!!.eventDate)
                    val mills = dateCountdown!!.time
                    // Passing null resets the JVM default zone to the one it started with, so the
                    // device zone applies rather than any zone set elsewhere in the process.
                    TimeZone.setDefault(null)

                    val c: Calendar = Calendar.getInstance()
                    c.time = Date()
                    // eventDate is an absolute instant, so the device time is compared unshifted
                    val nowDate = c.time

                    // Counts down while now is at or before the event, including the exact instant
                    // of the event.
                    if(!nowDate.after(dateCountdown)) {
                        //show and calculate
                        countDownContainer?.visibility = View.VISIBLE
                        val diff = mills - nowDate.time
                        // Worked example: diff = 90,061,000 ms gives days = 1, hours = 25 % 24 =
                        // 1, minutes = 1501 % 60 = 1, seconds = 90061 % 60 = 1, shown as 01 01 01
                        // 01.
                        val hours = diff / (1000 * 60 * 60) % 24
                        // Days are not taken modulo anything, so a distant event can show more
                        // than two digits.
                        val days = diff / (1000 * 86400)
                        val minutes = (diff / 60000) % 60
                        val seconds = (diff / 1000) % 60

                        tvDays?.text = String.format("%02d", days)
                        tvHours?.text = String.format("%02d", hours)
                        tvMinutes?.text = String.format("%02d", minutes)
                        tvSeconds?.text = String.format("%02d", seconds)
                    }

                    else{
                        //hide and load finish date image
                        if (mainBannerImage != null) {
                            Glide.with(requireContext())
                                .load(imageResponsiveFinishDate)
                                .apply(
                                    RequestOptions()
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                )
                                .into(mainBannerImage)
                        }

                        // The banner becomes clickable only after the countdown ends, and only
                        // when the block has a cta.
                        countdownBlockView?.setOnClickListener(){
                            if(bannerCta!= null)
                                homeBannerClick(bannerCta)
                        }

                        countDownContainer?.visibility = View.GONE
                        // Stops the self-reposting loop, so the finished state is applied once per
                        // start.
                        handlerCountdown.removeCallbacks(this)
                    }
                }catch (e:Exception){
                    e.printStackTrace()
                }
            }
        }

        // Without an event date no runnable is posted or recorded, so the block stays a static
        // banner with its counter in the layout's default state.
        if(params.configs!!.eventDate.isNullOrEmpty()){
            //do nothing
        }
        else{
            //start count down
            handlerCountdown.postDelayed(runnableCountdown!!,0)
            // Recorded so onStart, onStop and onDestroyView can restart or cancel this countdown.
            countdownRunnables.add(runnableCountdown!!)
        }

        customContainer?.addView(countdownBlockView, position, layoutParams)
    }

    /**
     * Turns a raw JsonElement into ConfigsBannerResponse using Gson with a fresh Gson instance
     * each call.
     */
    fun parseBannerConfigs(data: JsonElement): ConfigsBannerResponse {
        val type = object : TypeToken<ConfigsBannerResponse?>() {}.type
        return Gson().fromJson(data, type)
    }

    /**
     * Builds a paging banner carousel with a row of page-indicator dots, an optional fixes list,
     * and an auto-swipe every 6 seconds. Any failure, such as null banners, is printed and the
     * block is left out.
     */
    private fun inflateBannerFixesBlock(params: HomeBlocksResponse, position: Int) {
        try {
            val bannerFixesBlockView =
                customInflater?.inflate(R.layout.home_banner_fixes_block, null)
            val bannerFixesContainer = bannerFixesBlockView as LinearLayout

            //Layout Params inflater
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )

            val tvTopMargin = utils.pxFromDp(requireContext(), 8f)
            val tvBottomMargin = utils.pxFromDp(requireContext(), 8f)

            layoutParams.setMargins(0, tvTopMargin, 0, tvBottomMargin)

            val viewPager = bannerFixesContainer.findViewById<ViewPager>(R.id.mPagerBanner)
            // The adapter is built empty and then filled through its BannerImagesAdapter method
            // with the banners, this fragment as listener and the pager itself.
            val mBannerAdapter = BannerImagesAdapter().apply {
                BannerImagesAdapter(requireContext(), params.configs!!.banners!!.toMutableList(), this@HomeFragment, viewPager)
            }
            viewPager.adapter = mBannerAdapter

            //Implemented for show pager dots
            val mPictureAdapter = PicturesItemsAdapter()
            val picturesList: MutableList<String> = mutableListOf()
            val bannerList = params.configs!!.banners
            // Each banner contributes one dot entry: its mobile image when present, otherwise its
            // image, so the dot count equals the banner count.
            for (banner in bannerList!!) {
                if(!banner.mobileImage.isNullOrEmpty())
                    picturesList.add(banner.mobileImage!!)
                else
                    picturesList.add(banner.image!!)
            }
            mPictureAdapter.PicturesItemsAdapter(picturesList, this@HomeFragment, false)
            val rvPagerDots = bannerFixesContainer.findViewById<RecyclerView>(R.id.rvPicturesBanner)
            rvPagerDots?.setHasFixedSize(true)
            rvPagerDots?.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            rvPagerDots?.adapter = mPictureAdapter

            // A single banner (or none) needs no indicator, so the dot row is hidden.
            if (picturesList.size <= 1) {
                rvPagerDots.visibility = View.GONE
            } else {
                rvPagerDots.visibility = View.VISIBLE
            }

            viewPager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {

                }

                override fun onPageSelected(position: Int) {
                    // Keeps the highlighted dot in step with the page shown, whether the user
                    // swiped or the timer moved it.
                    mPictureAdapter.changeSelected(position)
                }

                override fun onPageScrollStateChanged(state: Int) {

                }
            })

            val rvItemFixes = bannerFixesContainer.findViewById<RecyclerView>(R.id.rvItemFixes)
            val rvFixesList = params.configs!!.fixes

            // A null or empty fixes list hides the fixes RecyclerView entirely.
            if (rvFixesList == null || rvFixesList.isEmpty()) {
                rvItemFixes.visibility = View.GONE
            } else {
                rvItemFixes.visibility = View.VISIBLE
                val mFixesAdapter = FixesAdapter()
                rvItemFixes?.setHasFixedSize(true)
                rvItemFixes?.layoutManager = LinearLayoutManager(requireContext())
                rvItemFixes?.adapter = mFixesAdapter
            }

            var currentPage = 0
            val bannerCount = bannerList.size

            val handler = Handler()
            // Worked example with 3 banners: ticks set pages 0, 1, 2, then currentPage reaches 3,
            // resets to 0 and the cycle repeats; the first tick selects page 0, which is already
            // showing.
            val update = Runnable {
                if (currentPage == bannerCount) {
                    currentPage = 0
                }
                viewPager.setCurrentItem(currentPage++, true)
            }

            // Moves the pager to the next banner every 6 seconds
            val swipeTimer = Timer()
            bannerTimers.add(swipeTimer)
            swipeTimer.schedule(object : TimerTask() {
                override fun run() {
                    // TimerTask runs on the Timer's own thread, so the page change is posted to
                    // this Handler, which was created on the main thread by the coroutine that
                    // builds the blocks.
                    handler.post(update)
                }
            }, 6000, 6000)

            customContainer?.addView(bannerFixesContainer, position, layoutParams)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds a titled horizontal row of stories whose clicks return through onStorieClick; any
     * failure is printed and the block is left out.
     */
    private fun inflateStoriesBlock(params: HomeBlocksResponse, position: Int) {
        try {
            val storiesBlockView = customInflater!!.inflate(R.layout.home_storiesblock, null)
            val storiesBlockContainer = storiesBlockView as LinearLayout

            //Layout Params inflater
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )

            val tvTopMargin = utils.pxFromDp(requireContext(), 8f)
            val tvBottomMargin = utils.pxFromDp(requireContext(), 8f)
            // Stories and filter blocks also get 8dp side margins, unlike the text, grid, banner
            // and countdown blocks.
            val tvLeftMargin = utils.pxFromDp(requireContext(), 8f)
            val tvRightMargin = utils.pxFromDp(requireContext(), 8f)

            layoutParams.setMargins(
                tvLeftMargin,
                tvTopMargin,
                tvRightMargin,
                tvBottomMargin
            )

            val tvStoryTitle = storiesBlockContainer.findViewById<TextView>(R.id.tvStoryTitle)
            val tvStoryDescription =
                storiesBlockContainer.findViewById<TextView>(R.id.tvStoryDescription)
            val rvStories = storiesBlockContainer.findViewById<RecyclerView>(R.id.rvStories)

            if (tvStoryTitle != null) {
                tvStoryTitle.text = params.configs!!.title
            }
            // description!! throws when the description is null, which lands in the catch and
            // leaves out the whole stories block; an empty description only hides its text view.
            if (params.configs!!.description!!.isEmpty()) {
                tvStoryDescription?.visibility = View.GONE
            } else {
                tvStoryDescription?.text = params.configs!!.description!!
            }

            val mAdapter = StoriesBlockAdapter()
            mAdapter.StoriesBlockAdapter(params.configs!!.stories!!, this@HomeFragment)
            rvStories?.setHasFixedSize(true)
            rvStories?.layoutManager = LinearLayoutManager(
                requireContext(),
                LinearLayoutManager.HORIZONTAL,
                false
            )
            // As with the grids, the adapter just built is set directly.
            rvStories?.adapter = mAdapter
            customContainer?.addView(storiesBlockContainer, position, layoutParams)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Suspends on a product search built from configs.queryString and adds a horizontal product
     * row only when the search returns results. Because getHomeInfo awaits this call, blocks after
     * it are not built until the search finishes.
     */
    suspend fun inflateFilterBlock(params: HomeBlocksResponse, position: Int) {
        try {
            val mHomeFilter = retrofitClient.getHomeFilterProducts(
                DataQueryFiltro(
                    QueryFiltro(
                        params.configs!!.queryString
                    )
                )
            ).await()

            // A null or empty result adds no view.
            if (!mHomeFilter.isNullOrEmpty()) {
                val filterBlockView = customInflater!!.inflate(R.layout.home_filtersblock, null)
                val filterBlockContainer = filterBlockView as LinearLayout

                //Layout Params inflater
                val layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )

                val tvTopMargin = utils.pxFromDp(requireContext(), 8f)
                val tvBottomMargin = utils.pxFromDp(requireContext(), 8f)
                val tvLeftMargin = utils.pxFromDp(requireContext(), 8f)
                val tvRightMargin = utils.pxFromDp(requireContext(), 8f)

                layoutParams.setMargins(
                    tvLeftMargin,
                    tvTopMargin,
                    tvRightMargin,
                    tvBottomMargin
                )

                val tvStoryTitle =
                    filterBlockContainer.findViewById<TextView>(R.id.tvStoryTitle)
                val tvStoryDescription =
                    filterBlockContainer.findViewById<TextView>(R.id.tvStoryDescription)
                val rvComponentFilter =
                    filterBlockContainer.findViewById<RecyclerView>(R.id.rvComponentFilter)

                if (tvStoryTitle != null) {
                    tvStoryTitle.text = params.configs!!.title
                }
                if (params.configs!!.description.isNullOrEmpty()) {
                    tvStoryDescription?.visibility = View.GONE
                } else {
                    tvStoryDescription?.text = params.configs!!.description!!
                }

                val mAdapter = ProductsAdapter()

                // Server items are converted to ItemsCategories before binding; the same options
                // are used for the recommended and recently viewed rows.
                mAdapter.ProductsAdapter(Utilities().categoryItemToItemCategories(mHomeFilter, requireContext()),
                    this@HomeFragment, false, true, "MOSAICO", "", true)

                rvComponentFilter.setHasFixedSize(true)
                rvComponentFilter?.layoutManager = LinearLayoutManager(
                    requireContext(),
                    LinearLayoutManager.HORIZONTAL,
                    false
                )
                // As with the grids, the adapter just built is set directly.
                rvComponentFilter?.adapter = mAdapter
                customContainer?.addView(filterBlockContainer, position, layoutParams)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Wires the newsletter subscribe button; the email is trimmed before both validation and
     * submission.
     */
    private fun getNewsletterBlock() {
        val subscribeBtn =
            view?.findViewById<Button>(R.id.btnSubscribeNewsLetter)
        subscribeBtn?.setOnClickListener {
            val etNewsletter =
                (view?.findViewById<TextInputEditText>(R.id.etNewsletter)?.text).toString()

            // Only a non-blank address that passes isValidEmail is sent; anything else shows a
            // short Snackbar with the failEmail message.
            if (etNewsletter.trim().isNotEmpty() && Utilities().isValidEmail(etNewsletter.trim())) {
                GlobalScope.launch(Dispatchers.Main) {
                    subscribeNewsletter(this@HomeFragment, etNewsletter.trim())
                }
            } else {
                Snackbar.make(
                    requireView(),
                    getString(R.string.failEmail),
                    Snackbar.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Refreshes the cart after any activity started for a result returns, whatever the request or
     * result code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        GlobalScope.launch(Dispatchers.Main) {
            getInfoCart()
        }
    }

    /**
     * Fetches the cart and shows the summary card only when it has products, using the first
     * product's first photo as the card image. A null response or an empty product list hides the
     * card; any exception is printed and leaves the card as it was.
     */
    private suspend fun getInfoCart() {
        try {
            itemList.clear()
            val shoppingCart = retrofitClient.getShoppingCart().await()
            if (shoppingCart != null) {
                itemList = shoppingCart.products
                if (itemList.isEmpty()) {
                    view?.findViewById<CardView>(R.id.llShoppingCartContainer)?.visibility = View.GONE
                } else {
                    view?.findViewById<CardView>(R.id.llShoppingCartContainer)?.visibility = View.VISIBLE
                    val totalPrice = shoppingCart.subtotal.toFloat()
                    val totalQuantity = shoppingCart.totalProducts
                    val totalPriceSpannable = TextUtils.concat(
                        Utilities().generateSpannableBlack(requireContext(), getString(R.string.homeTotalPrice)),
                        Utilities().generateSpannableGreen(requireContext(), Utilities().numberFormat(totalPrice))
                    )
                    // Singular or plural label by count, for example 1 gives "1 producto" and 3
                    // gives "3 productos".
                    val totalQuantityText = if (totalQuantity.toInt() > 1) {
                        "$totalQuantity productos"
                    } else {
                        "$totalQuantity producto"
                    }

                    if (itemList.size > 0) {
                        val imageUrl = getString(R.string.picturesThumbsUrl) + shoppingCart.products[0].photos[0].description
                        // setOrientation blocks while Glide downloads the bitmap, so it runs on a
                        // plain thread instead of the main thread.
                        Thread {
                            try {
                                val imgItems = view?.findViewById<ImageView>(R.id.imgItems)

                                setOrientation(imageUrl, imgItems!!)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }.start()

                        // Loads the thumbnail into the card on the main thread after 500 ms;
                        // errors such as a destroyed view are printed and ignored.
                        Handler().postDelayed({
                            try {
                                Glide.with(context!!)
                                    .load(imageUrl)
                                    .apply(
                                        RequestOptions()
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .fitCenter()
                                    )
                                    .into(view?.findViewById<ImageView>(R.id.imgItems)!!)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }, 500)
                    }
                }
            } else {
                view?.findViewById<CardView>(R.id.llShoppingCartContainer)?.visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Downloads the image synchronously to read its size and enlarges the view for portrait
     * images: 400x600 becomes 525 wide by 800 high. Landscape and square images leave the view
     * untouched. Must not run on the main thread because of the blocking get().
     */
    private fun setOrientation(finalUrl: String, imgItem: ImageView) {
        try {
            val imageView = Glide.with(requireContext())
                .asBitmap()
                .load(finalUrl)
                .submit()
                .get()

            if (imageView.height > imageView.width){
                val newHeight = imageView.height + 200
                val newWidth = imageView.width + 125
                // Layout changes are posted to the view because this method runs on a background
                // thread.
                imgItem.post {
                    imgItem.layoutParams.height = newHeight
                    imgItem.layoutParams.width = newWidth
                    imgItem.requestLayout()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Loads the category buttons into the horizontal category row, hiding the row when the list is
     * null or empty; network errors are printed and leave the row as it was.
     */
    private suspend fun getCategories() {
        try {
            val categoryMenuButtonBlock = retrofitClient.getCategoryMenuButtons().await()

            val mAdapter = CategoryBlockAdapter()
            mAdapter.CategoryBlockAdapter(categoryMenuButtonBlock, this@HomeFragment)

            if (categoryMenuButtonBlock.isNullOrEmpty()) {
                view?.findViewById<LinearLayout>(R.id.containerCategories)?.visibility = View.GONE
            } else {
                view?.findViewById<LinearLayout>(R.id.containerCategories)?.visibility = View.VISIBLE

                view?.findViewById<RecyclerView>(R.id.rvCategoryBlock)?.setHasFixedSize(true)
                view?.findViewById<RecyclerView>(R.id.rvCategoryBlock)?.layoutManager = LinearLayoutManager(
                    requireContext(), LinearLayoutManager.HORIZONTAL, false
                )
                view?.findViewById<RecyclerView>(R.id.rvCategoryBlock)?.adapter = mAdapter
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Drives the whole home load. Blocks are inflated one at a time in server order, with filter
     * blocks suspending on their own requests. After them come the categories, the benefits and
     * the newsletter, and the product rows for active sessions. Any exception that escapes stops
     * the remaining steps and hides the progress bar.
     */
    private suspend fun getHomeInfo() {
        try {
            val progressIndicator = view?.findViewById<ProgressBar>(R.id.progressBar)
            progressIndicator?.visibility = View.VISIBLE
            // Asks for up to 100 blocks whose status is true, ordered by position ascending.
            val menus = retrofitClient.getHomeBlocks(
                "{\"where\":{\"status\":true},\"skip\":0,\"limit\":100,\"order\":\"position ASC\"}"
            ).await()
            if (!menus.isNullOrEmpty()) {
                // Blocks are inserted starting at child index 2, so the first two children of
                // llHomeContainer stay above them; each handled type then advances the index by
                // one.
                var additionalIndex = 2
                for (menu in menus) {
                    when {
                        menu.blockTypeId == 1 -> {
                            inflateTextBlock(menu, additionalIndex)
                            additionalIndex += 1
                        }

                        menu.blockTypeId == 2 -> {
                            inflateGridBlock(menu, additionalIndex)
                            additionalIndex += 1
                        }

                        // Types 3 and 4 share the banner-with-fixes layout; ids not listed here
                        // are skipped without using an index.
                        menu.blockTypeId == 3 || menu.blockTypeId == 4 -> {
                            inflateBannerFixesBlock(menu, additionalIndex)
                            additionalIndex += 1
                        }

                        menu.blockTypeId == 15 -> {
                            inflateStoriesBlock(menu, additionalIndex)
                            additionalIndex += 1
                        }

                        menu.blockTypeId == 17 -> {
                            inflateCountdownBlock(menu, additionalIndex)
                            additionalIndex += 1
                        }

                        menu.blockTypeId == 22 -> {
                            inflateFilterBlock(menu, additionalIndex)
                            additionalIndex += 1
                        }
                    }
                }
            }

            getCategories()
            getBenefitsBlock()
            getNewsletterBlock()

            // Personalised rows are requested only for an active session; otherwise both
            // containers are hidden.
            if (session.getIsActive()) {
                getRecommendedProducts()
                getRecentlyViewProducts()
            } else {
                view?.findViewById<LinearLayout>(R.id.llRecentlyViewProductsContainer)?.visibility =
                    View.GONE
                view?.findViewById<LinearLayout>(R.id.llRecommendedProductsContainer)?.visibility =
                    View.GONE
            }

            // Benefits and newsletter are shown only after every earlier step finished without an
            // exception.
            view?.findViewById<LinearLayout>(R.id.llBenefitBlockContainer)?.visibility = View.VISIBLE
            view?.findViewById<CardView>(R.id.llNewsletterContainer)?.visibility = View.VISIBLE
            view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        } catch (e: Exception) {
            view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            e.printStackTrace()
        }
    }

    /**
     * Fills the benefits row with four fixed items built from string resources; no network call is
     * involved.
     */
    private fun getBenefitsBlock() {
        view?.findViewById<TextView>(R.id.tvBenefitsTitle)?.text = getString(R.string.benefitBlockTitle)

        val items: MutableList<ConfigsItemsResponse> = ArrayList()
        items.add(
            ConfigsItemsResponse(
                getString(R.string.benefitItemBanner),
                getString(R.string.benefitItemTitle),
                getString(R.string.benefitItemDescription)
            )
        )
        items.add(
            ConfigsItemsResponse(
                getString(R.string.benefitItem2Banner),
                getString(R.string.benefitItem2Title),
                getString(R.string.benefitItem2Description)
            )
        )
        items.add(
            ConfigsItemsResponse(
                getString(R.string.benefitItem3Banner),
                getString(R.string.benefitItem3Title),
                getString(R.string.benefitItem3Description)
            )
        )
        items.add(
            ConfigsItemsResponse(
                getString(R.string.benefitItem4Banner),
                getString(R.string.benefitItem4Title),
                getString(R.string.benefitItem4Description)
            )
        )

        val mAdapter = BenefitBlockAdapter()
        // The items are handed over together with the number 1 through the adapter's
        // BenefitBlockAdapter method.
        mAdapter.BenefitBlockAdapter(items, 1)
        view?.findViewById<RecyclerView>(R.id.rvBenefitBlock)?.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        view?.findViewById<RecyclerView>(R.id.rvBenefitBlock)?.adapter = mAdapter
    }

    /**
     * Fetches recently viewed products into the shared adapter; an empty list or any exception
     * hides the container.
     */
    private suspend fun getRecentlyViewProducts() {
        //Consultar productos vistos recientemente
        try{
            val mRecentlyViewProduct = retrofitClient.getRecentlyViewProducts().await()
            recentlyProductsList = Utilities().categoryItemToItemCategories(mRecentlyViewProduct, requireContext())

            if (recentlyProductsList.isNotEmpty()) {
                view?.findViewById<LinearLayout>(R.id.llRecentlyViewProductsContainer)?.visibility = View.VISIBLE
                val resultRecamendedProducts = recentlyProductsList
                recentlyProductsAdapter.ProductsAdapter(
                    resultRecamendedProducts,
                    this@HomeFragment, false, true, "MOSAICO", "", true
                )

                view?.findViewById<RecyclerView>(R.id.rvRecentlyViewProducts)?.setHasFixedSize(true)
                view?.findViewById<RecyclerView>(R.id.rvRecentlyViewProducts)?.layoutManager =
                    LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
                view?.findViewById<RecyclerView>(R.id.rvRecentlyViewProducts)?.adapter = recentlyProductsAdapter
            }

            else{
                view?.findViewById<LinearLayout>(R.id.llRecentlyViewProductsContainer)?.visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
            view?.findViewById<LinearLayout>(R.id.llRecentlyViewProductsContainer)?.visibility = View.GONE
        }
    }

    /**
     * Same flow as getRecentlyViewProducts, for the recommended products row and its own adapter
     * and container.
     */
    private suspend fun getRecommendedProducts(){

        //Consultar productos recomendados
        try{
            val mRecomendedProduct = retrofitClient.getRecommendedProducts().await()

            recommendedProductsList = Utilities().categoryItemToItemCategories(mRecomendedProduct, requireContext())

            if (recommendedProductsList.isNotEmpty()) {
                view?.findViewById<LinearLayout>(R.id.llRecommendedProductsContainer)?.visibility = View.VISIBLE

                val resultRecamendedProducts = recommendedProductsList
                recommendedProductsAdapter.ProductsAdapter(
                    resultRecamendedProducts,
                    this@HomeFragment, false, true, "MOSAICO", "", true
                )

                view?.findViewById<RecyclerView>(R.id.rvRecommendedProducts)?.setHasFixedSize(true)
                view?.findViewById<RecyclerView>(R.id.rvRecommendedProducts)?.layoutManager =
                    LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
                view?.findViewById<RecyclerView>(R.id.rvRecommendedProducts)?.adapter = recommendedProductsAdapter
            }

            else{
                view?.findViewById<LinearLayout>(R.id.llRecommendedProductsContainer)?.visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
            view?.findViewById<LinearLayout>(R.id.llRecommendedProductsContainer)?.visibility = View.GONE
        }
    }


    /**
     * Banner clicks go through the same call-to-action handling as stories and fixes.
     */
    private fun homeBannerClick(callToAction: CallToActionResponse){
        verifyAction(callToAction)
    }

    /**
     * Routes a call to action by its type: list opens ProductListFragment in frame_container,
     * product opens ProductDetailActivity with code as itemSKU, and webview opens link in an
     * external viewer. Other types do nothing, and a null type or any failure is printed and
     * nothing opens.
     */
    private fun verifyAction(callToAction:CallToActionResponse){
        try {
            when(callToAction.type!!){
                "list" -> {
                    val view = requireActivity().findViewById<BottomNavigationView>(R.id.bottom_navigation)
                    // Marks the third bottom navigation item as checked so the navigation bar
                    // matches the list screen being opened.
                    view?.menu?.getItem(2)?.isChecked = true
                    val args = Bundle()
                    args.putString("url", callToAction.u)
                    args.putString("csa", callToAction.csa)

                    if(callToAction.b == null)
                        args.putString("brandCode", null)
                    else
                        args.putString("brandCode", callToAction.b.toString())

                    args.putStringArrayList("breadcrumbs", callToAction.bc)
                    var done = false

                    if(!callToAction.link.isNullOrEmpty() && callToAction.link == "/todos"){
                        args.putString("url", null)
                        args.putString("csa", null)
                        args.putString("brandCode", null)
                        args.putStringArrayList("breadcrumbs", null)

                        args.putStringArrayList("realBreadcrumbs", callToAction.bc)
                        done = true
                    }

                    if(!done){
                        // Otherwise a brand code takes priority: the brand list gets
                        // realBreadcrumbs but no breadcrumbs; without a brand, url, csa and both
                        // breadcrumb keys are passed.
                        if(callToAction.b != null){
                            args.putString("brandCode", callToAction.b.toString())
                            args.putStringArrayList("breadcrumbs", null)
                            args.putStringArrayList("realBreadcrumbs", callToAction.bc)
                            done = true
                        }
                        else{
                            args.putString("brandCode", null)
                            args.putStringArrayList("breadcrumbs", callToAction.bc)
                            args.putStringArrayList("realBreadcrumbs", callToAction.bc)

                            args.putString("url", callToAction.u)
                            args.putString("csa", callToAction.csa)
                            done = true
                        }
                    }

                    if(!done){
                        if(!callToAction.bc.isNullOrEmpty() && callToAction.b == null){
                            args.putStringArrayList("breadcrumbs", callToAction.bc)
                            args.putStringArrayList("realBreadcrumbs", callToAction.bc)
                            args.putString("brandCode", null)
                        }
                    }

                    val frm = ProductListFragment()
                    frm.arguments = args
                    val fragmentManager = activity!!.supportFragmentManager
                    // Pops the current back stack entry, then replaces the container and pushes
                    // the new list, so repeated list opens do not pile up entries.
                    fragmentManager.popBackStack()
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    fragmentTransaction.replace(R.id.frame_container, frm).addToBackStack(null)
                    fragmentTransaction.commit()
                }

                "product" -> {
                    val productDetailIntent = Intent(requireContext(), ProductDetailActivity::class.java)
                    productDetailIntent.putExtra("itemSKU", callToAction.code)
                    productDetailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(productDetailIntent)
                }

                "webview" -> {
                    // Uri.parse throws on a null link; that exception is caught below and nothing
                    // opens.
                    val launchBrowser = Intent(Intent.ACTION_VIEW, Uri.parse(callToAction.link))
                    startActivity(launchBrowser)
                }

            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Only stories with a cta react to clicks.
     */
    override fun onStorieClick(storiesBlock: ConfigsStoryResponse) {
        val cta = storiesBlock.cta
        if(cta != null){
            verifyAction(cta)
        }
    }

    /**
     * Opened for a result so the cart card refreshes when the detail screen closes; the option
     * value is not used.
     */
    override fun onItemsCategoriesClick(itemsCategories: ItemsCategories, option: Int) {
        val intent = Intent(requireContext(), ProductDetailActivity::class.java)
        intent.putExtra("itemSKU", itemsCategories.itemSKU)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivityForResult(intent, REQUEST_SHOPPING_CART)
    }

    override fun onBrandClick(brandBlock: BrandBlock) {
    }

    /**
     * Opens the product list for the clicked category, passing its node as a string categoryId,
     * with the same back stack handling as list actions.
     */
    override fun onCategoryBlockClick(item: CategoryMenuButtonResponse) {
        val view = requireActivity().findViewById<BottomNavigationView>(R.id.bottom_navigation)
        view?.menu?.getItem(2)?.isChecked = true
        val args = Bundle()
        args.putString("categoryId", item.node.toString())

        val frm = ProductListFragment()
        frm.arguments = args
        val fragmentManager = requireActivity().supportFragmentManager
        fragmentManager.popBackStack()
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.frame_container, frm).addToBackStack(null)
        fragmentTransaction.commit()
    }

    override fun onGeneralItemClick(position: Int, option: Int) {
    }

    /**
     * Fix items with no cta ignore clicks.
     */
    override fun onFixesClick(item: BannerConfigs) {
        val cta = item.cta
        if(cta != null){
            verifyAction(cta)
        }
    }

    override fun onResume() {
        super.onResume()
        view?.findViewById<Button>(R.id.btnGoShopping)?.isEnabled = true
    }

    override fun onStart() {
        super.onStart()
        // Removing before posting keeps exactly one pending tick per countdown, since each
        // runnable reposts itself every second.
        for (runnable in countdownRunnables) {
            handlerCountdown.removeCallbacks(runnable)
            handlerCountdown.post(runnable)
        }
    }

    override fun onStop() {
        super.onStop()
        // Every started countdown runnable is removed when the fragment stops.
        for (runnable in countdownRunnables) {
            handlerCountdown.removeCallbacks(runnable)
        }
    }

    /**
     * The views these timers and runnables update are gone, so all are stopped and the lists
     * cleared; a new view gets fresh ones when its blocks are rebuilt.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        for (timer in bannerTimers) {
            timer.cancel()
        }
        bannerTimers.clear()
        for (runnable in countdownRunnables) {
            handlerCountdown.removeCallbacks(runnable)
        }
        countdownRunnables.clear()
    }
}
