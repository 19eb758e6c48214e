/*
 * Builds a home screen from blocks that the server defines, and routes taps on those blocks to a
 * browser, a product page or a product list. onActivityCreated starts two coroutines on the main
 * thread, both children of viewJob: one fills the cart preview and one runs getHomeInfo.
 * getHomeInfo inflates each dashboard block into customContainer at a running index, then hands
 * the next index to getHomeSections, which appends the server's sections the same way and then
 * schedules the recently viewed list. Banner timers and countdown runnables are collected in
 * fields so that onStop, onStart and onDestroyView can pause, resume or cancel them. onCreateView
 * must run first, because every inflate method uses customInflater and customContainer, which it
 * sets.
 */
package com.ixtetec.Fragments.ReDesign.Home

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.ixtetec.Activities.Products.ProductDetailActivity
import com.ixtetec.Activities.Shopping.ReDesign.ShoppingBagActivity
import com.ixtetec.Adapters.CategoriesSectionsAdapter
import com.ixtetec.Adapters.ReDesign.BannerImagesAdapterDesign
import com.ixtetec.Adapters.ReDesign.GridsBlockAdapterDesign
import com.ixtetec.Adapters.ReDesign.SectionsHomeAdapter
import com.ixtetec.Adapters.ReDesign.StoriesBlockAdapterDesign
import com.ixtetec.AdaptersNew.ProductsAdapter
import com.ixtetec.Fragments.ReDesign.CategoryExplorer.ProductListFragment
import com.ixtetec.Interfaces.OnCategorieSectionClick
import com.ixtetec.Interfaces.OnSectionMenuClick
import com.ixtetec.Interfaces.ReDesign.OnGridItemClick
import com.ixtetec.Interfaces.ReDesign.OnStorieClickDesign
import com.caldatra.Adapters.FixesAdapter
import com.caldatra.Adapters.PicturesItemsAdapter
import com.caldatra.Clases.ItemsCategories
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Interfaces.OnFixesClick
import com.caldatra.Interfaces.OnGeneralItemClick
import com.caldatra.Interfaces.OnItemsCategoriesClick
import com.caldatra.Network.AdminServices
import com.caldatra.Network.BannerConfigs
import com.caldatra.Network.CallToActionResponse
import com.caldatra.Network.DashboardBlocksResponse
import com.caldatra.Network.DataQueryFiltro
import com.caldatra.Network.GridConfigs
import com.caldatra.Network.HomeSectionesResponse
import com.caldatra.Network.ImageConfig
import com.caldatra.Network.ProductsCart
import com.caldatra.Network.QueryFiltro
import com.caldatra.Network.RetrofitClient
import com.caldatra.Network.categoriesSectionHome
import com.caldatra.R
import com.caldatra.Utils.Session
import com.caldatra.Utils.Utilities
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Acts as the click listener for every adapter it builds, so all taps on blocks come back to the
 * callbacks at the end of this class.
 */
class DashboardFragment : Fragment(),
    OnItemsCategoriesClick, OnGridItemClick, OnStorieClickDesign, OnFixesClick, OnGeneralItemClick, OnSectionMenuClick, OnCategorieSectionClick {

    /**
     * Must be initialised in onActivityCreated before getAnalyticsId or getIsActive is read.
     */
    private val session = Session()
    private val utils = Utilities()
    private val mFirebaseAnalytics = AppFirebaseAnalytics()
    /**
     * Set in onCreateView from the system inflater service, and used by every inflate method to
     * build block views detached from any parent.
     */
    var customInflater: LayoutInflater? = null
    /**
     * The llHomeContainer view that each block is inserted into by index, so the order of the
     * blocks follows the counters in getHomeInfo and getHomeSections.
     */
    var customContainer: ViewGroup? = null
    var customView: View? = null
    private lateinit var retrofitClient: AdminServices
    /**
     * Cleared at the start of getInfoCart and then replaced by the products list from the cart
     * response.
     */
    private var itemList  = mutableListOf<ProductsCart>()
    /**
     * Replaced as a whole on each getRecentlyViewProducts call, not appended to.
     */
    private var recentlyProductsList  = mutableListOf<ItemsCategories>()
    /**
     * Replaced as a whole on each getRecommendedProducts call.
     */
    private var recommendedProductsList  = mutableListOf<ItemsCategories>()
    /**
     * Kept for the life of the fragment and given new data through its ProductsAdapter method on
     * each fetch.
     */
    private val recentlyProductsAdapter  = ProductsAdapter()
    private val recommendedProductsAdapter  = ProductsAdapter()
    /**
     * Used as the request code both when the cart is opened and when a product detail screen is
     * opened from a product list.
     */
    private val REQUEST_SHOPPING_CART = 101
    // countdown banner type
    var runnableCountdown: Runnable? = null
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment, and every countdown tick runs there.
     */
    val handlerCountdown = Handler()
    /**
     * Every countdown runnable that was posted, kept so that onStop, onStart and onDestroyView can
     * remove or repost each of them.
     */
    private val countdownRunnables = ArrayList<Runnable>()
    // banner auto scroll timers
    private val bannerTimers = ArrayList<Timer>()
    /**
     * Parent of every coroutine this fragment launches. It is replaced in onActivityCreated and
     * cancelled in onDestroyView, so fetches still in flight stop with the view.
     */
    private var viewJob = Job()
    // menu sections
    private val sectionesAdapter = SectionsHomeAdapter()
    /**
     * Set to the starting index of the sections in getHomeSections, then passed to smoothScrollTo
     * as the vertical target.
     */
    var positionMenuBar = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Runs after onCreateView, so view, customInflater and customContainer already exist when the
     * fetches below start using them.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Must come before the analytics init on the next line, which reads the analytics id from
        // this session.
        session.init(requireContext())
        mFirebaseAnalytics.init(requireContext(), session.getAnalyticsId(), "Module_Home")

        // The service must exist before either coroutine below is launched, since both call it at
        // once.
        retrofitClient = RetrofitClient.buildService(AdminServices::class.java, requireContext())
        // A fresh Job is needed because onDestroyView cancels the old one. Children launched under
        // a cancelled Job would never run their bodies.
        viewJob = Job()
        // The cart fetch and the home fetch are separate coroutines on the main thread. They
        // interleave whenever either one suspends at await.
        CoroutineScope(Dispatchers.Main + viewJob).launch { getInfoCart() }

        CoroutineScope(Dispatchers.Main + viewJob).launch { getHomeInfo() }
        // go to the shopping cart
        val btnGoShopping = view?.findViewById<View>(R.id.btnGoShopping) as Button?
        btnGoShopping?.setOnClickListener {
            val shoppingCart = Intent(requireContext(), ShoppingBagActivity::class.java)
            // Opens the bag with no payment method preselected. The id 0 goes with the false flag
            // on the line above.
            shoppingCart.putExtra("paymentMethodSelected", false)
            shoppingCart.putExtra("paymentMethodId", 0)
            // FLAG_ACTIVITY_CLEAR_TOP brings back a ShoppingBagActivity that is already in the
            // task, and closes the activities above it, instead of stacking a second one.
            shoppingCart.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivityForResult(shoppingCart, REQUEST_SHOPPING_CART)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false, so the fragment system attaches the returned view itself.
        // container is used only to work out the layout params.
        customView = inflater.inflate(R.layout.fragment_dashboard, container, false)
        // This separate inflater inflates every block, always with a null root, so the code adds
        // each block's layout params by hand in addView.
        customInflater = requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        customContainer = customView!!.findViewById<View>(R.id.llHomeContainer) as ViewGroup
        return customView
    }

    /*  home sections */
    private suspend fun getHomeInfo() {
        // Fetches the dashboard blocks and inflates each one in list order, then launches the
        // section fetch. The progress bar covers the network wait, and any failure hides it and
        // stops the remaining blocks.
        try {
            view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            // The filter asks for active blocks only, at most 100 of them, sorted by their
            // position field in ascending order, so the server's order becomes the on-screen
            // order.
            val response = retrofitClient.getDashboardBlocks("{\"where\":{\"status\":true},\"skip\":0,\"limit\":100,\"order\":\"position ASC\"}").await()
            // The insertion index into customContainer. It advances once for each block whose type
            // is handled. For example, blocks of types 1, 99 and 2 are inserted at indices 1 and
            // 2, and type 99 is skipped.
            var counterBlock = 1
            // Stays empty, and every call below passes an empty section name, so dashboard blocks
            // never show a section header or a category grid.
            val categories = ArrayList<categoriesSectionHome>()
            // A null response skips the loop. Because inflateFilterBlock suspends on its own
            // query, each block is inflated only after the one before it is done.
            response?.forEach {item_block ->
                when (item_block.blockTypeId){
                    1 ->{
                        inflateTextBlock(item_block, counterBlock, "", categories, 0)
                        counterBlock++
                    }
                    2 -> {
                        inflateGridBlock(item_block, counterBlock, "", categories, 0)
                        counterBlock++
                    }
                    3, 4 -> {
                        inflateBannerFixesBlock(item_block, counterBlock, "", categories, 0)
                        counterBlock++
                    }
                    15 -> {
                        inflateStoriesBlock(item_block, counterBlock, "", categories, 0)
                        counterBlock++
                    }
                    17 -> {
                        inflateCountdownBlock(item_block, counterBlock, "", categories, 0)
                        counterBlock++
                    }
                    22 -> {
                        // This call suspends until the block's product query returns. The counter
                        // advances even when that block adds no view.
                        inflateFilterBlock(item_block, counterBlock, "", categories, 0)
                        counterBlock++
                    }
                    23 -> {
                        inflateCollageBlock(item_block, counterBlock, "", categories, 0)
                        counterBlock++
                    }
                }
            }
            // home sections go after the dashboard blocks
            CoroutineScope(Dispatchers.Main + viewJob).launch { getHomeSections(counterBlock) }
            // The sections were launched as a separate coroutine just above, so this point is
            // reached right away and the progress bar is hidden, while getHomeSections shows it
            // again during its own fetch.
            view?.findViewById<CardView>(R.id.llNewsletterContainer)?.visibility = View.VISIBLE
            view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        }catch(e : Exception){
            // Blocks already inserted before the failure stay on screen, and the newsletter card
            // stays hidden.
            view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            e.printStackTrace()
        }
    }
    /**
     * Appends every server section's blocks below the dashboard blocks, then scrolls, then
     * schedules the personal product lists. A failure anywhere stops the rest, including that
     * scheduling.
     */
    suspend fun getHomeSections(position: Int) {
        try {
            // position is already the next free index, so sections start one past it. Three
            // handled dashboard blocks give position 4, and sections then start at index 5.
            positionMenuBar = position + 1
            view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            val response = retrofitClient.getHomeSections().await()
            val topTextView = customInflater!!.inflate(R.layout.container_menu_sections, null) as LinearLayout
            // top text view blocks
            view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            // Shared across all sections, so the blocks of consecutive sections stack in the order
            // the response lists them.
            var counterGeneral = position + 1
            // A section without a category passes node 0, as dashboard blocks do.
            response!!.forEach { sectionItem ->
                var isInflatedAllowed = 0
                // isInflatedAllowed counts the blocks seen in this section, whether or not their
                // type is handled. If the first block's type is unknown, no block of that section
                // shows the name.
                sectionItem.blocks.forEach{ sectionBlockItem ->
                    // only the first block of a section shows the section name
                    val categorieSectionName =  if (isInflatedAllowed > 0 ) "" else sectionItem.description

                    when (sectionBlockItem.blockTypeId){
                        1 ->{
                            // When the section has categories, each block built with the section
                            // name also gets the category grid for sectionItem.categories, marked
                            // by node.
                            inflateTextBlock(sectionBlockItem, counterGeneral, categorieSectionName, sectionItem.categories ,sectionItem.category?.node ?: 0)
                            counterGeneral++
                        }
                        2 -> {
                            inflateGridBlock(sectionBlockItem, counterGeneral, categorieSectionName, sectionItem.categories ,sectionItem.category?.node ?: 0)
                            counterGeneral++
                        }
                        3, 4 -> {
                            inflateBannerFixesBlock(sectionBlockItem, counterGeneral, categorieSectionName, sectionItem.categories ,sectionItem.category?.node ?: 0)
                            counterGeneral++
                        }
                        15 -> {
                            inflateStoriesBlock(sectionBlockItem, counterGeneral, categorieSectionName, sectionItem.categories ,sectionItem.category?.node ?: 0)
                            counterGeneral++
                        }
                        17 -> {
                            inflateCountdownBlock(sectionBlockItem, counterGeneral, categorieSectionName, sectionItem.categories ,sectionItem.category?.node ?: 0)
                            counterGeneral++
                        }
                        22 -> {
                            inflateFilterBlock(sectionBlockItem, counterGeneral, categorieSectionName, sectionItem.categories ,sectionItem.category?.node ?: 0)
                            counterGeneral++
                        }
                        23 -> {
                            inflateCollageBlock(sectionBlockItem, counterGeneral, categorieSectionName, sectionItem.categories ,sectionItem.category?.node ?: 0)
                            counterGeneral++
                        }
                    }
                    // Increments after every block, so only index 0 of the section's block list
                    // gets the name.
                    isInflatedAllowed++
                }
                // Reset here and also at the start of each section's lambda, so names never carry
                // over between sections.
                isInflatedAllowed = 0
            }
            // view!! throws if the view is gone by this point, and the catch below then hides the
            // progress bar.
            view!!.findViewById<NestedScrollView>(R.id.nscDashboardContainer).smoothScrollTo(0, positionMenuBar)
            // Only an active session loads the recently viewed list, 4000 ms after the sections.
            // The Handler was made on this main-thread coroutine, so the post runs on the main
            // thread.
            if(session.getIsActive()){
                val handler = Handler()
                handler.postDelayed({
                    // Launched under viewJob as it stands when the delay ends. If the view was
                    // destroyed meanwhile, that Job is cancelled and the fetch body never runs.
                    CoroutineScope(Dispatchers.Main + viewJob).launch { getRecentlyViewProducts() }
                }, 4000) //Time in milliseconds
            }else{
                // An inactive session hides both personal product lists, because neither is
                // fetched.
                view?.findViewById<LinearLayout>(R.id.llRecentlyViewProductsContainer)?.visibility = View.GONE
                view?.findViewById<LinearLayout>(R.id.llRecommendedProductsContainer)?.visibility = View.GONE
            }
        }catch(e : Exception){
            view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            e.printStackTrace()
        }
    }
    /**
     * Builds a banner block: a swipeable pager of banners, a thumbnail strip that follows the
     * pager, up to two fixed secondary banners, and a timer that advances the pager. Any exception
     * drops the whole block before it is added.
     */
    private fun inflateBannerFixesBlock(paramsBlock : DashboardBlocksResponse, position : Int, categorieName : String, categories : ArrayList<categoriesSectionHome>, categoryNode : Int){
        try {
            // With a null inflater this cast of null to a non-null type throws, so the catch at
            // the end drops the block.
            val topTextView = customInflater?.inflate(R.layout.home_banner_fixes_block, null) as LinearLayout
            // top text view blocks
            val topTextViewLayoutParamss: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                MATCH_PARENT,
                WRAP_CONTENT
            )
            // paddingTop and paddingBottom from the block's configs are treated as dp and become
            // the outer top and bottom margins. The sides stay at 0.
            topTextViewLayoutParamss.setMargins(
                utils.pxFromDp(requireContext(), 0f), utils.pxFromDp(requireContext(), paramsBlock.configs!!.paddingTop.toFloat()), utils.pxFromDp(requireContext(), 0f), utils.pxFromDp(requireContext(), paramsBlock.configs!!.paddingBottom.toFloat())
            )
            // sections views
            val tvCategorieSection = topTextView.findViewById<TextView>(R.id.tvCategoriesHeader)
            val categorieContainer = topTextView.findViewById<LinearLayout>(R.id.categoriesList)
            val categorieRecyclerView = categorieContainer?.findViewById<RecyclerView>(R.id.rvCategoriesSection)
            // Only the first block of a section gets a non-empty name, so only that block shows
            // the header and category grid.
            if(categorieName.isNotEmpty()){
                tvCategorieSection.visibility = View.VISIBLE
                tvCategorieSection.text = categorieName
                // validate if categories exist
                if(categories.isNotEmpty()){
                    val categoryAdapter = CategoriesSectionsAdapter()
                    // Gives the adapter the categories, the section's category node, and this
                    // fragment as the listener, so a tap reaches onCategorieSectionClick.
                    categoryAdapter.CategoriesSectionsAdapter(categories, categoryNode, this)
                    categorieRecyclerView?.adapter = categoryAdapter
                    categorieRecyclerView?.setHasFixedSize(true)
                    categorieRecyclerView?.layoutManager = GridLayoutManager(requireContext(), 2)
                    categorieContainer.visibility = View.VISIBLE
                }
            }
            // SETTING BANNER
            val mPager = topTextView.findViewById<ViewPager>(R.id.mPagerBanner)
            val bannerImagesAdapter = BannerImagesAdapterDesign()
            val arrAdapter = ArrayList<Any>()
            val filterBannerImages = paramsBlock.configs!!.banners
            // The adapter receives the pager too, and receives this fragment as the listener for
            // banner taps.
            bannerImagesAdapter.BannerImagesAdapterDesign(requireContext(),
                filterBannerImages, this, mPager)
            mPager.adapter = bannerImagesAdapter
            // Content List to be able to use it on grid items
            val adapter = PicturesItemsAdapter()
            val mImages = ArrayList<String>()
            // Banners with no mobileImage are left out of the strip but still get a pager page, so
            // strip index and page index line up only when every banner has an image.
            filterBannerImages.forEach {
                it.mobileImage?.let { image -> mImages.add(image.url) }
            }
            adapter.PicturesItemsAdapter(mImages, this, true)
            val gridView = topTextView.findViewById<RecyclerView>(R.id.rvbannerstriplist)
            gridView?.setHasFixedSize(true)
            gridView?.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL,false)
            gridView?.adapter = adapter
            // With zero or one image the strip is hidden, since it would have nothing to choose
            // between.
            if(mImages.count() <= 1) gridView?.visibility = View.GONE else gridView?.visibility = View.VISIBLE
            //page change listener
            fun pageChangeListener(mAdapter: PicturesItemsAdapter) : ViewPager.OnPageChangeListener = object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {}
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                override fun onPageSelected(position: Int) {
                    mAdapter.auxItem = position
                    mAdapter.notifyDataSetChanged()
                }
            }
            mPager.setOnPageChangeListener(pageChangeListener(adapter))

            // BANNER BLOCK FIXES
            val recyclerView = topTextView.findViewById<RecyclerView>(R.id.rvItemFixes)
            val fixesBlockAdapter = FixesAdapter()
            val fixesItems = ArrayList<BannerConfigs>()
            // The top secondary banner is added before the bottom one, so it comes first in the
            // list or grid below.
            paramsBlock.configs!!.secondaryTopBanner?.let { fixesItems.add(it) }
            paramsBlock.configs!!.secondaryBottomBanner?.let { fixesItems.add(it) }
            if(fixesItems.isEmpty()){
                recyclerView?.visibility = View.GONE
            }else{
                recyclerView?.visibility = View.VISIBLE
                recyclerView?.setHasFixedSize(true)
                fixesBlockAdapter.FixesAdapter(fixesItems, requireContext(), this)
                // gridBannerMobile puts the one or two fixed banners side by side in two columns.
                // Otherwise they stack in one column.
                if(paramsBlock.configs!!.gridBannerMobile){
                    recyclerView?.layoutManager = GridLayoutManager(requireContext(), 2)
                }else{
                    recyclerView?.layoutManager = LinearLayoutManager(requireContext())
                }
                recyclerView?.adapter = fixesBlockAdapter
            }
            // timer
            var currentPage = 0
            // The number of pages that the auto advance cycles through.
            val dotsCount = filterBannerImages.size
            // Created on the main thread here. The Timer task runs on its own background thread,
            // so it posts to this Handler instead of touching the pager directly.
            val handler = Handler()
            // Sets the page and then increments, wrapping when the count is reached. With 3
            // banners, the ticks go to pages 0, 1, 2, 0 and so on, so the first visible change
            // comes at the second tick, 12 s in. The counter ignores manual swipes.
            val update = Runnable {
                if (currentPage == dotsCount) {
                    currentPage = 0
                }
                mPager.setCurrentItem(currentPage++, true)
            }
            // auto scrolls the banner pager every 6000 ms
            Timer().also { bannerTimers.add(it) }.schedule(object : TimerTask() {
                override fun run() {
                    handler.post(update)
                }
            }, 6000, 6000)
            // Added last, so a failure in any earlier step leaves no half-built block in the
            // container.
            customContainer?.addView(topTextView, position, topTextViewLayoutParamss)
        }catch (e : Exception){ e.printStackTrace() }
    }
    /**
     * Builds a title, message and optional link block. Unlike the other inflate methods it has no
     * catch, so an exception here reaches the caller's catch and stops the blocks after it.
     */
    private fun inflateTextBlock(paramsBlock : DashboardBlocksResponse, position : Int, categorieName : String, categories : ArrayList<categoriesSectionHome>, categoryNode : Int ){
        // The safe cast leaves every view below null when the inflater is null. The configs!!
        // reads further down then throw.
        val textViewContainer = customInflater?.inflate(R.layout.home_textblock, null) as LinearLayout?
        val linLayGoToLink = textViewContainer?.findViewById<LinearLayout>(R.id.goToLink)
        val tvTitle       = textViewContainer?.findViewById<TextView>(R.id.tvTittle)
        val tvDescription   = textViewContainer?.findViewById<TextView>(R.id.tvParg)
        val tvLink = textViewContainer?.findViewById(R.id.tvLink) as TextView?
        val tvCategorieSection = textViewContainer?.findViewById<TextView>(R.id.tvCategoriesHeader)
        val categorieContainer = textViewContainer?.findViewById<LinearLayout>(R.id.categoriesList)
        val categorieRecyclerView = categorieContainer?.findViewById<RecyclerView>(R.id.rvCategoriesSection)
        if(categorieName.isNotEmpty()){
            tvCategorieSection?.visibility = View.VISIBLE
            tvCategorieSection?.text = categorieName
            // validate if categories exist
            if(categories.isNotEmpty()){
                val categoryAdapter = CategoriesSectionsAdapter()
                categoryAdapter.CategoriesSectionsAdapter(categories, categoryNode, this)
                categorieRecyclerView?.adapter = categoryAdapter
                categorieRecyclerView?.setHasFixedSize(true)
                categorieRecyclerView?.layoutManager = GridLayoutManager(requireContext(), 2)
                // categorieContainer is non-null here only if the layout has categoriesList.
                // Otherwise this throws.
                categorieContainer!!.visibility = View.VISIBLE
            }
        }
        // setting params
        val layoutParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
            MATCH_PARENT,
            WRAP_CONTENT
        )
        layoutParams.setMargins(
            utils.pxFromDp(requireContext(), 0f), utils.pxFromDp(requireContext(), paramsBlock.configs!!.paddingTop.toFloat()), utils.pxFromDp(requireContext(), 0f), utils.pxFromDp(requireContext(), paramsBlock.configs!!.paddingBottom.toFloat())
        )
        // set text
        tvTitle?.text = paramsBlock.configs!!.title
        tvDescription?.text = paramsBlock.configs!!.message
        // call to action
        if(paramsBlock.configs!!.cta != null){
            tvLink?.text = paramsBlock.configs!!.cta!!.text
            if(paramsBlock.configs!!.cta!!.text.isNullOrEmpty()){
                tvLink?.visibility = View.GONE
            }
            linLayGoToLink?.visibility = View.VISIBLE
            // configs and cta are read again at tap time from the same block object.
            linLayGoToLink?.setOnClickListener { verifyAction(paramsBlock.configs!!.cta!!) }
        }
        // Empty or null title and message are hidden, so a block with only a cta shows just the
        // link row.
        if(paramsBlock.configs!!.title.isNullOrEmpty()) tvTitle?.visibility = View.GONE
        if(paramsBlock.configs!!.message.isNullOrEmpty()) tvDescription?.visibility = View.GONE
        // add view
        customContainer?.addView(textViewContainer, position, layoutParams)
    }
    /**
     * Builds a grid or list of configured items. The server column count is capped before it is
     * used as the span, and a tap on an item comes back through onGridItemClick.
     */
    private fun inflateGridBlock(paramsBlock : DashboardBlocksResponse, position : Int, categorieName : String, categories : ArrayList<categoriesSectionHome>, categoryNode : Int ) {
        try {
            // customInflater!! throws when the inflater is missing, and the catch drops the block.
            val textViewContainer = customInflater!!.inflate(
                R.layout.home_gridblock_design,
                null
            ) as LinearLayout
            val layoutParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                MATCH_PARENT,
                WRAP_CONTENT
            )
            layoutParams.setMargins(
                utils.pxFromDp(requireContext(), 0f), utils.pxFromDp(requireContext(), paramsBlock.configs!!.paddingTop.toFloat()), utils.pxFromDp(requireContext(), 0f), utils.pxFromDp(requireContext(), paramsBlock.configs!!.paddingBottom.toFloat())
            )
            var gridRecyclerView =
                textViewContainer.findViewById<View>(R.id.rvGridItems) as RecyclerView
            val tvCategorieSection = textViewContainer.findViewById<TextView>(R.id.tvCategoriesHeader)
            val categorieContainer = textViewContainer.findViewById<LinearLayout>(R.id.categoriesList)
            val categorieRecyclerView = categorieContainer?.findViewById<RecyclerView>(R.id.rvCategoriesSection)
            if(categorieName.isNotEmpty()){
                tvCategorieSection.visibility = View.VISIBLE
                tvCategorieSection.text = categorieName
                // validate if categories exist
                if(categories.isNotEmpty()){
                    val categoryAdapter = CategoriesSectionsAdapter()
                    categoryAdapter.CategoriesSectionsAdapter(categories, categoryNode, this)
                    categorieRecyclerView?.adapter = categoryAdapter
                    categorieRecyclerView?.setHasFixedSize(true)
                    categorieRecyclerView?.layoutManager = GridLayoutManager(requireContext(), 2)
                    categorieContainer.visibility = View.VISIBLE
                }
            }
            val gridsBlockAdapter = GridsBlockAdapterDesign()
            // Any count above 3 becomes 2, and smaller counts pass through. So 4 gives 2, 3 gives
            // 3, and 1 gives 1.
            val columnSpan = if (paramsBlock.configs!!.columns > 3) 2 else paramsBlock.configs!!.columns
            // When gridMobile is false the span is 1, to match the one-column list manager chosen
            // below.
            val finalColumnSpan = if (paramsBlock.configs!!.gridMobile) columnSpan else 1
            // The same span is given to the adapter, so its item sizing agrees with the layout
            // manager's column count.
            gridsBlockAdapter.GridsBlockAdapterDesign(
                paramsBlock.configs!!.grid,
                requireContext(),
                this,
                paramsBlock.configs!!.borderRadius, paramsBlock.configs!!.backgroundColor, paramsBlock.configs!!.gridMobile, paramsBlock.configs!!.separationItems, finalColumnSpan)
            // set adapter
            gridRecyclerView?.setHasFixedSize(true)
            if(paramsBlock.configs!!.gridMobile){
                // A span of 0 or less makes GridLayoutManager throw IllegalArgumentException. The
                // catch then drops this block.
                gridRecyclerView?.layoutManager =
                    GridLayoutManager(requireContext(), finalColumnSpan)
            }else{
                gridRecyclerView?.layoutManager =
                    LinearLayoutManager(requireContext())
            }

            // The adapter built above is set directly.
            gridRecyclerView.adapter = gridsBlockAdapter
            customContainer?.addView(textViewContainer, position, layoutParams)
        } catch (e : Exception) { e.printStackTrace() }
    }
    /**
     * Builds a horizontal strip of story items. A tap comes back through onStorieClickDesign with
     * that item's configs.
     */
    private fun inflateStoriesBlock(paramsBlock : DashboardBlocksResponse, position : Int, categorieName : String, categories : ArrayList<categoriesSectionHome>, categoryNode : Int ) {
        try {
            val textViewContainer = customInflater!!.inflate(
                R.layout.home_storiesblock_design,
                null
            ) as LinearLayout
            val layoutParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                MATCH_PARENT,
                WRAP_CONTENT
            )
            // set margins to the container
            layoutParams.setMargins(
                utils.pxFromDp(requireContext(), 0f),
                utils.pxFromDp(requireContext(), paramsBlock.configs!!.paddingTop.toFloat()),
                utils.pxFromDp(requireContext(), 0f),
                utils.pxFromDp(requireContext(), paramsBlock.configs!!.paddingBottom.toFloat())
            )
            // initialization
            val storieRecyclerView =
                textViewContainer.findViewById<View>(R.id.rvStories) as RecyclerView
            val tvCategorieSection = textViewContainer.findViewById<TextView>(R.id.tvCategoriesHeader)
            val categorieContainer = textViewContainer.findViewById<LinearLayout>(R.id.categoriesList)
            val categorieRecyclerView = categorieContainer?.findViewById<RecyclerView>(R.id.rvCategoriesSection)
            if(categorieName.isNotEmpty()){
                tvCategorieSection.visibility = View.VISIBLE
                tvCategorieSection.text = categorieName
                // validate if categories exist
                if(categories.isNotEmpty()){
                    val categoryAdapter = CategoriesSectionsAdapter()
                    categoryAdapter.CategoriesSectionsAdapter(categories, categoryNode, this)
                    categorieRecyclerView?.adapter = categoryAdapter
                    categorieRecyclerView?.setHasFixedSize(true)
                    categorieRecyclerView?.layoutManager = GridLayoutManager(requireContext(), 2)
                    categorieContainer.visibility = View.VISIBLE
                }
            }
            val storieAdapter = StoriesBlockAdapterDesign()
            // The items are copied into a new mutable list, and the style values from configs are
            // passed along for the adapter to use.
            storieAdapter.StoriesBlockAdapterDesign(paramsBlock.configs!!.items.toMutableList(), this, paramsBlock.configs!!.borderRadius, paramsBlock.configs!!.backgroundColor, paramsBlock.configs!!.separationItems)
            storieRecyclerView?.setHasFixedSize(true)
            storieRecyclerView?.layoutManager =
                LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            // As with the grids, the adapter just built is set directly.
            storieRecyclerView.adapter = storieAdapter
            customContainer?.addView(textViewContainer, position, layoutParams)
        } catch (e: Exception) { e.printStackTrace() }
    }
    /**
     * Builds a banner with a live days, hours, minutes and seconds counter that runs until
     * eventDate. After that it swaps in the finished banner and makes the whole block open its
     * cta.
     */
    private fun inflateCountdownBlock(paramsBlock : DashboardBlocksResponse, position : Int, categorieName : String, categories : ArrayList<categoriesSectionHome>, categoryNode : Int) {
        try {
            // These three values stay at their defaults when the nested parse below fails.
            var urlBanner = ""
            var heightBanner = 0
            var urlFinishedBanner = ""
            val textViewContainer = customInflater?.inflate(R.layout.home_countdown_block, null)
            val imgMainBannerCountdown = textViewContainer?.findViewById(R.id.imgBannerCountdown) as ImageView?
            val tvDay = textViewContainer?.findViewById(R.id.tvCountdownDays) as TextView?
            val tvHour = textViewContainer?.findViewById(R.id.tvCountdownHours) as TextView?
            val tvMinutes = textViewContainer?.findViewById(R.id.tvCountdownMinutes) as TextView?
            val tvSeconds = textViewContainer?.findViewById(R.id.tvCountdownSeconds) as TextView?
            val container = textViewContainer?.findViewById(R.id.containerCountDown) as LinearLayout?
            // setting params
            val layoutParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                MATCH_PARENT,
                WRAP_CONTENT
            )
            layoutParams.setMargins(
                utils.pxFromDp(requireContext(), 0f), utils.pxFromDp(requireContext(), paramsBlock.configs!!.paddingTop.toFloat()), utils.pxFromDp(requireContext(), 0f), utils.pxFromDp(requireContext(), paramsBlock.configs!!.paddingBottom.toFloat())
            )

            // The !! throws when the inflater was null, and the outer catch drops the block.
            val tvCategorieSection = textViewContainer!!.findViewById<TextView>(R.id.tvCategoriesHeader)
            val categorieContainer = textViewContainer.findViewById<LinearLayout>(R.id.categoriesList)
            val categorieRecyclerView = categorieContainer?.findViewById<RecyclerView>(R.id.rvCategoriesSection)
            if(categorieName.isNotEmpty()){
                tvCategorieSection.visibility = View.VISIBLE
                tvCategorieSection.text = categorieName
                // validate if categories exist
                if(categories.isNotEmpty()){
                    val categoryAdapter = CategoriesSectionsAdapter()
                    categoryAdapter.CategoriesSectionsAdapter(categories, categoryNode, this)
                    categorieRecyclerView?.adapter = categoryAdapter
                    categorieRecyclerView?.setHasFixedSize(true)
                    categorieRecyclerView?.layoutManager = GridLayoutManager(requireContext(), 2)
                    categorieContainer.visibility = View.VISIBLE
                }
            }
            // The values are assigned one by one. If finishBanner is missing, urlBanner and
            // heightBanner are already set and only the finished URL keeps its default.
            try {
                val bannerConfigs = parseBannerConfigs(paramsBlock.configs!!.banner!!)
                urlBanner = bannerConfigs.mobileImage!!.url
                heightBanner = bannerConfigs.mobileImage!!.height
                urlFinishedBanner = paramsBlock.configs!!.finishBanner!!.mobileImage!!.url
            }catch (e : Exception) { e.printStackTrace() }
            // Captured once, so the click listener set after the event reads this value and not
            // whatever configs holds later.
            val cta : CallToActionResponse? = paramsBlock.configs!!.cta

            // The banner height comes from the image configs in dp. Glide caches both the source
            // data and the resized result on disk.
            if (imgMainBannerCountdown != null) {
                val requestOptions = RequestOptions()
                requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL)
                Glide.with(requireContext()).load(urlBanner).apply(requestOptions).into(imgMainBannerCountdown)
                // set height
                imgMainBannerCountdown.layoutParams.height = Utilities().pxFromDp(requireContext(), heightBanner.toFloat())
            }
            // params for the layout
            val containerLayoutParams = container!!.layoutParams as RelativeLayout.LayoutParams
            // The cast on the line before requires containerCountDown to sit inside a
            // RelativeLayout. Otherwise it throws, and the whole block is dropped.
            container.layoutParams = containerLayoutParams
            // interval that updates the count down every second
            (object : Runnable {
                // Runs once a second on handlerCountdown. Errors inside a tick are printed, and
                // the next tick is already queued.
                override fun run() {
                    try {
                        // Reposting first keeps the chain alive even when parsing or formatting
                        // below throws.
                        handlerCountdown.postDelayed(this, 1000)
                        // The pattern has no zone, so eventDate is read in the device's default
                        // zone and locale. It is parsed again on every tick.
                        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
                        val futureDate = formatter.parse(paramsBlock.configs!!.eventDate)
                        // setDefault(null) makes the JVM default zone go back to the system zone,
                        // so getDefault in the next line reflects the device setting.
                        TimeZone.setDefault(null)
                        // The offset is the gap in milliseconds between GMT-7 and the device zone,
                        // and it is added to now so the current time reads as GMT-7 clock time,
                        // matching eventDate, which SimpleDateFormat parses as device-zone time.
                        // Example: a device at GMT-5 gives (-7h) - (-5h) = -2h, so two hours are
                        // taken off now. Half hours are kept: a GMT+5:30 device gives -12.5h.
                        val offset = (TimeZone.getTimeZone("GMT-7").getOffset(System.currentTimeMillis()) - TimeZone.getDefault().getOffset(System.currentTimeMillis()))
                        val cal = java.util.Calendar.getInstance()
                        cal.time = Date()
                        cal.add(java.util.Calendar.MILLISECOND, offset)
                        val todayDate = cal.time
                        // While the shifted now is not after the event, the counter is shown and
                        // updated. An event time equal to now still shows zeros.
                        if (!todayDate.after(futureDate)) {
                            container.visibility = View.VISIBLE

                            // A gap of 90061000 ms gives 1 day, 1 hour, 1 minute and 1 second,
                            // because each unit takes the remainder of the one above it.
                            val diff = futureDate.time - todayDate.time
                            val days = diff / (24 * 60 * 60 * 1000)
                            val hours = diff / (60 * 60 * 1000) % 24
                            val minutes = diff / (60 * 1000) % 60
                            val seconds = diff / 1000 % 60
                            // set values
                            tvDay?.text = String.format("%02d", days)
                            tvHour?.text = String.format("%02d", hours)
                            tvMinutes?.text = String.format("%02d", minutes)
                            tvSeconds?.text = String.format("%02d", seconds)

                        } else {
                            if (imgMainBannerCountdown != null) {
                                val requestOptions = RequestOptions()
                                requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL)
                                // The finished banner replaces the countdown image. Before this
                                // point the block has no click listener.
                                Glide.with(requireContext()).load(urlFinishedBanner).apply(requestOptions).into(imgMainBannerCountdown)
                            }
                            textViewContainer.setOnClickListener { if(cta != null) homeBannerClick(cta)}
                            container.visibility = View.GONE
                            // This removes this block's own runnable, so its ticks stop.
                            handlerCountdown.removeCallbacks(this)
                        }
                    } catch (e : Exception){
                        e.printStackTrace()
                    }
                }
            }).also { runnableCountdown = it }
            // A null or empty eventDate means the runnable is never posted or stored. The counter
            // then keeps its layout visibility and never updates.
            if(paramsBlock.configs!!.eventDate.isNullOrEmpty() == false)
                // A zero delay makes the first tick run on the next loop pass. The runnable is
                // added to countdownRunnables so the lifecycle methods can reach it.
                handlerCountdown.postDelayed(runnableCountdown!!.also { countdownRunnables.add(it) }, 0)
            customContainer?.addView(textViewContainer, position, layoutParams)
        } catch (e : Exception) { e.printStackTrace() }
    }
    /**
     * Suspends while it fetches the products for the block's queryString, then builds a horizontal
     * product carousel with an optional banner. When there are no products, nothing is added.
     */
    private suspend fun inflateFilterBlock(paramsBlock : DashboardBlocksResponse, position : Int, categorieName : String, categories : ArrayList<categoriesSectionHome>, categoryNode : Int ) {
        try {
            val carouselView =  customInflater!!.inflate(R.layout.home_filtersblock, null) as LinearLayout
            val layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            // This block uses fixed 8 dp top and bottom margins instead of the paddings in
            // configs.
            layoutParams.setMargins(
                utils.pxFromDp(requireContext(), 0f), utils.pxFromDp(requireContext(), 8f), utils.pxFromDp(requireContext(), 0f), utils.pxFromDp(requireContext(), 8f)
            )
            val recyclerView = carouselView.findViewById<View>(R.id.rvComponentFilter) as RecyclerView
            val imgBanner = carouselView.findViewById<ImageView>(R.id.banner)
            val tvCategorieSection = carouselView.findViewById<TextView>(R.id.tvCategoriesHeader)
            val categorieContainer = carouselView.findViewById<LinearLayout>(R.id.categoriesList)
            val categorieRecyclerView = categorieContainer?.findViewById<RecyclerView>(R.id.rvCategoriesSection)
            if(categorieName.isNotEmpty()){
                tvCategorieSection.visibility = View.VISIBLE
                tvCategorieSection.text = categorieName
                // validate if categories exist
                if(categories.isNotEmpty()){
                    val categoryAdapter = CategoriesSectionsAdapter()
                    categoryAdapter.CategoriesSectionsAdapter(categories, categoryNode, this)
                    categorieRecyclerView?.adapter = categoryAdapter
                    categorieRecyclerView?.setHasFixedSize(true)
                    categorieRecyclerView?.layoutManager = GridLayoutManager(requireContext(), 2)
                    categorieContainer.visibility = View.VISIBLE
                }
            }
            // The query string is sent to the server as it stands, wrapped in QueryFiltro and
            // DataQueryFiltro. Its format is decided by the server.
            val apiResponse = retrofitClient.getHomeFilterProducts(DataQueryFiltro(
                QueryFiltro(paramsBlock.configs!!.queryString)
            )).await()
            val products = apiResponse
            // When the query returns null or no products, no view is added. The caller still
            // advances its position.
            if (!products.isNullOrEmpty()) {
                val filterProductsAdapter = ProductsAdapter()
                // Converts the response into ItemsCategories, the type that ProductsAdapter takes,
                // and passes withInformation on from configs.
                val productsAdapter = Utilities().categoryItemToItemCategories(apiResponse, requireContext())
                filterProductsAdapter.ProductsAdapter(productsAdapter, this, false, true, "MOSAICO", "", paramsBlock.configs!!.withInformation)

                recyclerView?.setHasFixedSize(true)
                recyclerView?.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
                // The adapter built above is set directly.
                recyclerView?.adapter = filterProductsAdapter
                // glide
                val requestOptions = RequestOptions()
                requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL)
                // The check reads bannerMobile and skips it when it is a JSON array or a JSON
                // null. The image URL then comes from configs.banner parsed as an ImageConfig.
                if(paramsBlock.configs!!.bannerMobile != null && !paramsBlock.configs!!.bannerMobile!!.isJsonArray && !paramsBlock.configs!!.bannerMobile!!.isJsonNull){
                    val data = parseImageConfig(paramsBlock.configs!!.banner!!)
                    imgBanner.visibility = View.VISIBLE
                    Glide.with(requireContext()).load(data.url).apply(requestOptions).into(imgBanner)
                }
                // Only reached when products exist, so an empty query leaves no gap view in the
                // container.
                customContainer?.addView(carouselView, position, layoutParams)
            }
        } catch (e : Exception) { e.printStackTrace() }
    }
    /**
     * Fills a collage layout: type "A" uses six image slots and type "B" uses seven. Any other
     * type loads no images but still adds the block.
     */
    private fun inflateCollageBlock(paramsBlock : DashboardBlocksResponse, position : Int, categorieName : String, categories : ArrayList<categoriesSectionHome>, categoryNode : Int) {
        try {
            // The cast requires the layout root to be a ConstraintLayout. Any other root throws,
            // and the catch drops the block.
            val textViewContainer = customInflater!!.inflate(R.layout.home_collageblock_design, null) as ConstraintLayout
            val layoutParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            val tvCategorieSection = textViewContainer!!.findViewById<TextView>(R.id.tvCategoriesHeader)
            val categorieContainer = textViewContainer.findViewById<LinearLayout>(R.id.categoriesList)
            val categorieRecyclerView = categorieContainer?.findViewById<RecyclerView>(R.id.rvCategoriesSection)
            if(categorieName.isNotEmpty()){
                tvCategorieSection.visibility = View.VISIBLE
                tvCategorieSection.text = categorieName
                // validate if categories exist
                if(categories.isNotEmpty()){
                    val categoryAdapter = CategoriesSectionsAdapter()
                    categoryAdapter.CategoriesSectionsAdapter(categories, categoryNode, this)
                    categorieRecyclerView?.adapter = categoryAdapter
                    categorieRecyclerView?.setHasFixedSize(true)
                    categorieRecyclerView?.layoutManager = GridLayoutManager(requireContext(), 2)
                    categorieContainer.visibility = View.VISIBLE
                }
            }
            // The margins are set after the header setup. Either order works, since the params are
            // used only in addView below.
            layoutParams.setMargins(
                utils.pxFromDp(requireContext(), 0f), utils.pxFromDp(requireContext(), paramsBlock.configs!!.paddingTop.toFloat()), utils.pxFromDp(requireContext(), 0f), utils.pxFromDp(requireContext(), paramsBlock.configs!!.paddingBottom.toFloat())
            )
            val typeA = textViewContainer.findViewById(R.id.typeA) as LinearLayout?
            val typeB = textViewContainer.findViewById(R.id.typeB) as LinearLayout?
            val mRequestOptions = RequestOptions()
            mRequestOptions.diskCacheStrategy(DiskCacheStrategy.ALL)
            // typeA and typeB are shown or hidden to match the type, so only the matching set of
            // slots is visible.
            if(paramsBlock.type == "A"){
                var counter = 0
                val imgItem1 =   textViewContainer.findViewById<ImageView>(R.id.Item1)
                val imgItem2 =  textViewContainer.findViewById<ImageView>(R.id.Item2)
                val imgItem3 =  textViewContainer.findViewById<ImageView>(R.id.Item3)
                val imgItem4 =  textViewContainer.findViewById<ImageView>(R.id.Item4)
                val imgItem5 =  textViewContainer.findViewById<ImageView>(R.id.Item5)
                val imgItem6 =  textViewContainer.findViewById<ImageView>(R.id.Item6)
                typeA?.visibility = View.VISIBLE
                typeB?.visibility = View.GONE
                // type A has six image slots, further items are ignored
                paramsBlock.configs!!.list.forEach {item_collage ->
                    counter++
                    when (counter) {
                        // A null mobileImage throws here. The catch then drops the whole block,
                        // including the images already loaded into earlier slots.
                        1 -> { Glide.with(requireContext()).load(item_collage.mobileImage!!.url).apply(mRequestOptions).into(imgItem1)
                               imgItem1.setOnClickListener { verifyAction(item_collage.cta) }
                              }
                        2 -> { Glide.with(requireContext()).load(item_collage.mobileImage!!.url).apply(mRequestOptions).into(imgItem2)
                               imgItem2.setOnClickListener { verifyAction(item_collage.cta) }
                              }
                        3 -> { Glide.with(requireContext()).load(item_collage.mobileImage!!.url).apply(mRequestOptions).into(imgItem3)
                               imgItem3.setOnClickListener { verifyAction(item_collage.cta) }
                              }
                        4 -> { Glide.with(requireContext()).load(item_collage.mobileImage!!.url).apply(mRequestOptions).into(imgItem4)
                               imgItem4.setOnClickListener { verifyAction(item_collage.cta) }
                              }
                        5 -> { Glide.with(requireContext()).load(item_collage.mobileImage!!.url).apply(mRequestOptions).into(imgItem5)
                               imgItem5.setOnClickListener { verifyAction(item_collage.cta) }
                             }
                        6 -> {  Glide.with(requireContext()).load(item_collage.mobileImage!!.url).apply(mRequestOptions).into(imgItem6)
                                imgItem6.setOnClickListener { verifyAction(item_collage.cta) }
                             }
                    }
                }
            }
            // Type B fills its slots in the order Item10, Item7, Item8, Item9, Item11, Item12,
            // Item13. The eighth item and any after it are ignored.
            if(paramsBlock.type == "B"){
                var counter = 0
                // The first collage item goes into Item10, not Item7.
                val imgB1 : ImageView = textViewContainer.findViewById(R.id.Item10)
                val imgB2 : ImageView = textViewContainer.findViewById(R.id.Item7)
                val imgB3 : ImageView = textViewContainer.findViewById(R.id.Item8)
                val imgB4: ImageView = textViewContainer.findViewById(R.id.Item9)
                val imgB5 : ImageView = textViewContainer.findViewById(R.id.Item11)
                val imgB6 : ImageView = textViewContainer.findViewById(R.id.Item12)
                val imgB7 : ImageView = textViewContainer.findViewById(R.id.Item13)
                typeA?.visibility = View.GONE
                typeB?.visibility = View.VISIBLE
                paramsBlock.configs!!.list.forEach {item_collage ->
                    counter++
                    when (counter) {
                        1 -> { Glide.with(requireContext()).load(item_collage.mobileImage!!.url).apply(mRequestOptions).into(imgB1)
                               imgB1.setOnClickListener { verifyAction(item_collage.cta) }
                              }
                        2 -> {
                            Glide.with(requireContext()).load(item_collage.mobileImage!!.url).apply(mRequestOptions).into(imgB2)
                            imgB2.setOnClickListener { verifyAction(item_collage.cta) }
                        }
                        3 -> { Glide.with(requireContext()).load(item_collage.mobileImage!!.url).apply(mRequestOptions).into(imgB3)
                               imgB3.setOnClickListener { verifyAction(item_collage.cta) }
                              }
                        4 -> { Glide.with(requireContext()).load(item_collage.mobileImage!!.url).apply(mRequestOptions).into(imgB4)
                               imgB4.setOnClickListener { verifyAction(item_collage.cta) }
                              }
                        5 -> { Glide.with(requireContext()).load(item_collage.mobileImage!!.url).apply(mRequestOptions).into(imgB5)
                               imgB5.setOnClickListener { verifyAction(item_collage.cta) }
                              }
                        6 -> { Glide.with(requireContext()).load(item_collage.mobileImage!!.url).apply(mRequestOptions).into(imgB6)
                               imgB6.setOnClickListener { verifyAction(item_collage.cta) } }
                        7 -> { Glide.with(requireContext()).load(item_collage.mobileImage!!.url).apply(mRequestOptions).into(imgB7)
                               imgB7.setOnClickListener { verifyAction(item_collage.cta) } }
                    } } }
            customContainer?.addView(textViewContainer, position, layoutParams)
        } catch (e : Exception) { e.printStackTrace() } }

    /**
     * A new Gson turns the countdown's banner JSON into BannerConfigs. A JSON null yields null,
     * and the caller's inner try catches the failure that follows.
     */
    private fun parseBannerConfigs(data: JsonElement): BannerConfigs {
        // you can directly initialise Gson object as well if you don't want it to be reused
        val bannerConfigsType = object : TypeToken<BannerConfigs?>() {}.type
        return Gson().fromJson(data, bannerConfigsType)
    }
    /**
     * Parses the filter block's banner JSON into an ImageConfig, in the same way as
     * parseBannerConfigs.
     */
    private fun parseImageConfig(data: JsonElement): ImageConfig {
        // you can directly initialise Gson object as well if you don't want it to be reused
        val imageConfigType = object : TypeToken<ImageConfig?>() {}.type
        return Gson().fromJson(data, imageConfigType)
    }

    /*  Recommended PRODUCTS  */
    suspend fun getRecommendedProducts(){
        // Fetches the recommended products and shows their horizontal list, or hides the section
        // when the list is empty or the fetch fails.
        try {
            // Brought to front so the progress bar draws above the lists that are already laid
            // out.
            view?.findViewById<ProgressBar>(R.id.progressBar)?.bringToFront()
            val apiResponse = retrofitClient.getRecommendedProducts().await()
            // Replaces the field with a new list, which the reused adapter then receives below.
            recommendedProductsList = Utilities().categoryItemToItemCategories(apiResponse, requireContext()).toMutableList()
            if (recommendedProductsList.isNotEmpty()){
                view?.findViewById<LinearLayout>(R.id.llRecommendedProductsContainer)?.visibility = View.VISIBLE
                // Called on the adapter that is kept for the fragment's whole life, so a repeated
                // fetch feeds new data to the same instance.
                recommendedProductsAdapter.ProductsAdapter(recommendedProductsList, this, false, true, "MOSAICO","", true)
                view?.findViewById<RecyclerView>(R.id.rvRecommendedProducts)?.setHasFixedSize(true)
                view?.findViewById<RecyclerView>(R.id.rvRecommendedProducts)?.layoutManager =
                    LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
                view?.findViewById<RecyclerView>(R.id.rvRecommendedProducts)?.adapter = recommendedProductsAdapter
            }else{ view?.findViewById<LinearLayout>(R.id.llRecommendedProductsContainer)?.visibility = View.GONE }
            view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        }catch(e : Exception){
            view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            e.printStackTrace()
            // On failure the whole recommended section is hidden, not just left empty.
            view?.findViewById<LinearLayout>(R.id.llRecommendedProductsContainer)?.visibility = View.GONE
        }
    }
    /*  RECENTLY VIEW PRODUCTS  */
    suspend fun getRecentlyViewProducts(){
        // Fetches the products the user viewed recently. getHomeSections schedules this 4 s after
        // the sections, and only for an active session.
        try {
            view?.findViewById<ProgressBar>(R.id.progressBar)?.bringToFront()
            val apiResponse = retrofitClient.getRecentlyViewProducts().await()
            // The response is converted into ItemsCategories, and the list field is replaced as a
            // whole.
            recentlyProductsList = Utilities().categoryItemToItemCategories(apiResponse, requireContext()).toMutableList()
            if (recentlyProductsList.isNotEmpty()){
                view?.findViewById<LinearLayout>(R.id.llRecentlyViewProductsContainer)?.visibility = View.VISIBLE
                // The reused adapter gets the new list and this fragment as its listener.
                recentlyProductsAdapter.ProductsAdapter(recentlyProductsList, this, false, true, "MOSAICO","", true)
                view?.findViewById<RecyclerView>(R.id.rvRecentlyViewProducts)?.setHasFixedSize(true)
                view?.findViewById<RecyclerView>(R.id.rvRecentlyViewProducts)?.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
                view?.findViewById<RecyclerView>(R.id.rvRecentlyViewProducts)?.adapter = recentlyProductsAdapter
            }else{ view?.findViewById<LinearLayout>(R.id.llRecentlyViewProductsContainer)?.visibility = View.GONE }
            view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        }catch(e : Exception){
            view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            // Any failure hides the recently viewed section.
            view?.findViewById<LinearLayout>(R.id.llRecentlyViewProductsContainer)?.visibility = View.GONE
            e.printStackTrace()
        }
    }
    /**
     * A product tap opens its detail page by SKU. option is not read.
     */
    override fun onItemsCategoriesClick(
        itemsCategories: ItemsCategories,
        option: Int
    ) {
        val productDetail = Intent(requireContext(), ProductDetailActivity::class.java)
        productDetail.putExtra("itemSKU", itemsCategories.itemSKU)
        productDetail.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Launched for a result under the same request code as the cart.
        startActivityForResult(productDetail, REQUEST_SHOPPING_CART)
    }
    /**
     * Carries out a call to action by its type: "webview" opens the link outside the app, "list"
     * opens a product list inside the app, and "product" opens a product detail page. A null
     * action or any other type does nothing, and errors are printed.
     */
    fun verifyAction(callToAction: CallToActionResponse?){
        try {
            if (callToAction != null){
                when(callToAction.type){
                    "webview" -> {
                        // Any activity that handles ACTION_VIEW may open the link. When none
                        // exists, startActivity throws and the catch below prints it.
                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(callToAction.link))
                        startActivity(browserIntent)
                    }
                    "list" -> {
                        // activate the navigation bar item
                        val bottomNavigation = requireActivity().findViewById<BottomNavigationView>(R.id.bottom_navigation)
                        // Marks the third bottom bar item as checked, to match the product list
                        // opened below.
                        val id = bottomNavigation?.menu?.getItem(2)
                        id?.setChecked(true)
                        val bundle = Bundle()
                        var wasSetCode = false
                        // Categorie Node
                        bundle.putString("url", callToAction.u)
                        bundle.putString("csa", callToAction.csa)
                        bundle.putStringArrayList("breadcrumbs", callToAction.bc)
                        bundle.putString("link", callToAction.link)

                        if (callToAction.b  == null){
                            bundle.putString("brandCode", null)
                        }else{
                            bundle.putString("brandCode", callToAction.b.toString())
                        }
                        // link /todos
                        if (!callToAction.link.isNullOrEmpty() && callToAction.link == "/todos"){
                            bundle.putString("url", null)
                            bundle.putString("csa", null)
                            bundle.putString("brandCode", null)
                            wasSetCode = true
                        }
                        // Otherwise a brand takes priority. b = 5 with link "/x" gives brandCode
                        // "5" and keeps url and csa.
                        if (!wasSetCode && callToAction.b != null){
                            bundle.putString("brandCode", callToAction.b.toString())
                            wasSetCode = true
                        }
                        else if (!wasSetCode){
                            bundle.putString("brandCode", null)
                            bundle.putString("url", callToAction.u)
                            bundle.putString("csa", callToAction.csa)
                            wasSetCode = true
                        }
                        if (!wasSetCode && !callToAction.bc.isNullOrEmpty() && callToAction.b == null){
                            bundle.putString("brandCode", null)
                        }

                        // open fragment
                        val fragment: Fragment = ProductListFragment()
                        fragment.arguments = bundle
                        // The top back stack entry is popped first. The replace then adds the new
                        // list as the only new entry, so Back skips the screen that was popped.
                        activity!!.supportFragmentManager.popBackStack()
                        val transaction: FragmentTransaction = activity!!.supportFragmentManager.beginTransaction()
                        transaction.replace(R.id.nav_host_fragment, fragment).addToBackStack(null)
                        transaction.commit()

                    }
                    "product" -> {
                        val productDetail = Intent(requireContext(), ProductDetailActivity::class.java)
                        // code is used as the SKU here. Unlike product taps from lists, this is a
                        // plain startActivity.
                        productDetail.putExtra("itemSKU", callToAction.code)
                        productDetail.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        startActivity(productDetail)
                    }
                }
            }
        }catch (ex : Exception){
            ex.printStackTrace()
        }
    }
    /**
     * Clicks that arrive through this callback are ignored.
     */
    override fun onGeneralItemClick(position: Int, option: Int) {
    }

    /**
     * Grid taps act only when the item has a cta, through verifyAction.
     */
    override fun onGridItemClick(params: GridConfigs) {
        if(params.cta != null){
            verifyAction(params.cta!!)
        }
    }
    /**
     * Story taps follow the same path as grid taps.
     */
    override fun onStorieClickDesign(params: GridConfigs) {
        if(params.cta != null){
            verifyAction(params.cta!!)
        }
    }

    /**
     * Stops the countdown ticks while the fragment is stopped. Every started countdown runnable
     * is removed, and onStart posts them again.
     */
    override fun onStop() {
        super.onStop()
        // runnableCountdown is also in countdownRunnables, so it may be removed twice. Removing a
        // runnable that is not queued has no effect.
        if(runnableCountdown != null)
            handlerCountdown.removeCallbacks(runnableCountdown!!)
        countdownRunnables.forEach { handlerCountdown.removeCallbacks(it) }
    }

    /**
     * Reposts every stored countdown so the counters resume. A countdown that has already ended
     * runs once, finds the event past, reloads its finished banner and removes itself again.
     */
    override fun onStart() {
        super.onStart()
        countdownRunnables.forEach {
            // Removing first leaves each runnable with at most one queued tick, so one countdown
            // never runs as two chains.
            handlerCountdown.removeCallbacks(it)
            handlerCountdown.post(it)
        }
    }

    /**
     * Stops everything tied to the view: coroutines, banner timers and countdown ticks. The lists
     * are cleared, so a rebuilt view starts with new ones.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels the fetches still in flight. onActivityCreated makes a new Job if a view is
        // created again.
        viewJob.cancel()
        bannerTimers.forEach { it.cancel() }
        bannerTimers.clear()
        countdownRunnables.forEach { handlerCountdown.removeCallbacks(it) }
        countdownRunnables.clear()
    }

    /**
     * Used by the countdown block after the event, once the whole block has become clickable.
     */
    private fun homeBannerClick(params: CallToActionResponse){
        verifyAction(params)
    }

    /**
     * A fixed banner acts only when it carries a cta.
     */
    override fun onFixesClick(fixes: BannerConfigs) {
        if (fixes.cta != null){
            verifyAction(fixes.cta)
        }
    }
    /**
     * Shows the cart card with the first product's thumbnail when the cart has items, and hides it
     * when the cart is empty or the response is null.
     */
    private suspend fun getInfoCart(){
        try {
            // Cleared first, so a failed fetch leaves the list empty instead of stale.
            itemList.clear()
            val apiResponse = retrofitClient.getShoppingCart().await()
            if(apiResponse != null){
                itemList = apiResponse.products
                if (itemList.isNotEmpty()){
                    view?.findViewById<CardView>(R.id.llShoppingCartContainer)?.visibility = View.VISIBLE
                    val subTotal = apiResponse.subtotal.toFloat()
                    if(itemList.size > 0){
                        // The thumbnail URL is the string resource followed by the first photo's
                        // description. A first product with no photos throws here, and the catch
                        // leaves the card as it is.
                        val url = getString(R.string.picturesThumbsUrl) + apiResponse.products[0].photos[0].description
                        val requestOptions = RequestOptions()
                        requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL)
                        requestOptions.fitCenter()
                        // view!! throws if the view is gone by the time the fetch returns, and the
                        // catch prints it.
                        Glide.with(requireContext()).load(url).apply(requestOptions).into(this.view?.findViewById(R.id.imgItems)!!)
                    }
                }else{
                    view?.findViewById<CardView>(R.id.llShoppingCartContainer)?.visibility = View.GONE}
            }else{
                view?.findViewById<CardView>(R.id.llShoppingCartContainer)?.visibility = View.GONE
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Passes the tapped section to sectionesAdapter so it can mark it as selected.
     */
    override fun OnSectionMenuClick(item: HomeSectionesResponse) {
        sectionesAdapter.setSelection(item)
    }

    /**
     * Opens the product list for the tapped category, with url, csa, breadcrumbs and link cleared
     * and only categoryId set from the node.
     */
    override fun onCategorieSectionClick(item: categoriesSectionHome) {
        val bundle = Bundle()
        bundle.putString("url", null)
        bundle.putString("csa", null)
        bundle.putStringArrayList("breadcrumbs", null)
        bundle.putString("link", null)
        // node is passed as a string. The list screen receives no brand code.
        bundle.putString("categoryId", item.node.toString())
        // open fragment
        val fragment: Fragment = ProductListFragment()
        fragment.arguments = bundle
        // Pops the current entry and then replaces with the list, the same way verifyAction opens
        // lists, so Back behaves the same for both.
        activity!!.supportFragmentManager.popBackStack()
        val transaction: FragmentTransaction = activity!!.supportFragmentManager.beginTransaction()
        transaction.replace(R.id.nav_host_fragment, fragment).addToBackStack(null)
        transaction.commit()
    }
}
