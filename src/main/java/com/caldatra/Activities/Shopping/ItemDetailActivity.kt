/*
 * Shows one product's detail screen. It reads a SKU from the launching intent, fetches the
 * product, its stock by size, sibling presentations and similar, recently viewed and recommended
 * items, and fills the layout as each network call returns. onCreate builds the service client and
 * calls initProductDetail, whose coroutine runs getInfo. getInfo awaits the side lists, then
 * getStockItem (which ends by triggering getBottomBlocks), before it fills the text fields and
 * wires the purchase buttons. Shared mutable fields such as itemSKU, itemSize, selectedArticle,
 * imagesItem, stock and sizes carry the current product and chosen size between network steps,
 * click callbacks and buttons, and picking another product resets them and reruns the same load in
 * place.
 */
package com.caldatra.Activities.Shopping

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.ixtetec.Activities.Products.ProductDetailActivity
import com.caldatra.R
import com.caldatra.Activities.AccountOptions.Us.WebViewActivity
import com.caldatra.Activities.Checkout.QuickShoppingActivity
import com.caldatra.Adapters.BenefitBlockAdapter
import com.caldatra.Adapters.ItemsCategoriesAdapter
import com.caldatra.Adapters.PicturesItemsAdapter
import com.caldatra.Adapters.PresentationsItemAdapter
import com.caldatra.Adapters.SizesFilterAdapter
import com.caldatra.Adapters.SlideImagesAdapter
import com.caldatra.Clases.ItemsCategories
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Interfaces.OnGeneralItemClick
import com.caldatra.Interfaces.OnItemsCategoriesClick
import com.caldatra.Interfaces.OnSearchFilterClick
import com.caldatra.Interfaces.OnSizesFilterClick
import com.caldatra.Network.AddCartItemResponse
import com.caldatra.Network.AddRecentlyProductParams
import com.caldatra.Network.AddRecentlyProductRequest
import com.caldatra.Network.AdminServices
import com.caldatra.Network.CategoryItemResponse
import com.caldatra.Network.ConfigsItemsResponse
import com.caldatra.Network.DataLocationsProducts
import com.caldatra.Network.DataNewItemCart
import com.caldatra.Network.ItemPhotos
import com.caldatra.Network.LocationsProductsRequest
import com.caldatra.Network.Metadata
import com.caldatra.Network.NewItemCartRequest
import com.caldatra.Network.ProductLocationRequest
import com.caldatra.Network.ProductsCart
import com.caldatra.Network.ProductsLocationResponse
import com.caldatra.Network.RetrofitClient
import com.caldatra.Network.ShoppingCartResponse
import com.caldatra.Network.SizesFilter
import com.caldatra.Network.StockRequest
import com.caldatra.Network.StockResponse
import com.caldatra.Network.WithStock
import com.caldatra.Utils.InstanceConfig
import com.caldatra.Utils.Session
import com.caldatra.Utils.Utilities
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import retrofit2.HttpException

/**
 * The adapters below are handed this activity, which implements the four click interfaces whose
 * overrides sit near the end of the class.
 */
@Suppress("DEPRECATION")
class ItemDetailActivity : AppCompatActivity(),
    OnGeneralItemClick,
    OnItemsCategoriesClick,
    OnSizesFilterClick,
    OnSearchFilterClick {

    /**
     * Request codes for startActivityForResult; onActivityResult does not check which one returned
     * and only refreshes the cart badge.
     */
    private val REQUEST_SHOPPING_CART = 107
    private val REQUEST_FAST_SHOPPING = 108

    /**
     * Cart count bubble inside the menu action view; it stays null until onCreateOptionsMenu runs,
     * so any badge update made before that is skipped by the safe calls.
     */
    private var badge: TextView? = null

    /**
     * Assigned only in getInfo after the detail request succeeds; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var product: CategoryItemResponse
    private val session = Session()
    private val instanceConfig = InstanceConfig()
    private var mFirebaseAnalytics = AppFirebaseAnalytics()

    private lateinit var retrofitClient: AdminServices
    private val mAdapter = PicturesItemsAdapter()
    private val otherPresentationAdapter = PresentationsItemAdapter()
    private val imagesAdapter = SlideImagesAdapter()
    private val similarProductsAdapter = ItemsCategoriesAdapter()
    private val recentlyProductsAdapter = ItemsCategoriesAdapter()
    private val recommendedProductsAdapter = ItemsCategoriesAdapter()
    private val sizesFilterAdapter = SizesFilterAdapter()
    /**
     * Photo descriptions for the current product; getInfo appends to it without clearing, so both
     * reload paths in the click handlers clear it first to keep two products' photos apart.
     */
    private var imagesItem = mutableListOf<String>()
    /**
     * Stock rows for the current SKU as returned by the server, sorted by size string; also
     * serialised whole into the locations screen intent.
     */
    private var stock = mutableListOf<StockResponse>()
    private var similarProductsList = mutableListOf<ItemsCategories>()
    private var recentlyProductsList = mutableListOf<ItemsCategories>()
    private var recommendedProductsList = mutableListOf<ItemsCategories>()
    private var itemsPresentationList = mutableListOf<ItemsCategories>()
    private var itemsCart = mutableListOf<ProductsCart>()
    /**
     * One chip per distinct size built from stock, with the counts of duplicate sizes summed.
     */
    private var sizes = mutableListOf<SizesFilter>()
    /**
     * Size code of the chosen chip as text, where an empty string means no choice; cart, checkout
     * and pickup refuse to proceed while it is empty, and they convert it with toFloat, so it must
     * hold numeric text.
     */
    private var itemSize = ""
    private var article = ""
    /**
     * Quantity sent with every add-to-cart and checkout; nothing in this class changes it from 1.
     */
    private var itemQuantity = 1
    /**
     * Set when the product's genderCode is above 4; such products hide the size grid and get their
     * size picked automatically in getStockItem.
     */
    private var isDepartamental = false
    private var isLocal = false
    /**
     * Article identifier of the chosen size, sent with the cart request and the checkout intent.
     */
    private var selectedArticle = ""
    private var available = 0

    private lateinit var itemSKU: String
    /**
     * These lateinit text fields are assigned in getInfo just before showItem reads them; showItem
     * must not run before that assignment block or it throws on the first uninitialised one.
     */
    private lateinit var itemBrand: String
    private lateinit var itemName: String
    private lateinit var itemDescription: String
    private lateinit var itemPrice: String
    private lateinit var itemRealPrice: String
    private lateinit var itemDiscount: String
    private var percentDiscount = 0.0
    private var itemWithStock: WithStock? = null
    private lateinit var itemAmount: String
    private lateinit var itemCreditPrice: String
    private var itemNumberPayments = 0

    /**
     * Session and instanceConfig are initialised and the service client is built before
     * shoppingCartCount or any load is launched, because those coroutines read all three.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_item_detail)

        setToolbar()

        getBenefitsBlock()
        val buttonClickCollect: Button? = findViewById(R.id.btnClickCollect)
        buttonClickCollect?.text = "Click & Collect"

        session.init(this)
        instanceConfig.init(this)
        mFirebaseAnalytics.init(this, session.getAnalyticsId(), "Product_productDetail")
        retrofitClient = RetrofitClient.buildService(AdminServices::class.java, this)

        // The badge is usually still null at this point; onActivityResult refreshes the count
        // again whenever a launched screen returns.
        shoppingCartCount()

        val extras: Bundle? = intent.extras
        // A missing extra gives an empty SKU, which getInfo still queries; a failed lookup only
        // hides the progress bar.
        itemSKU = extras?.getString("itemSKU") ?: ""
        // Metadata is generated once when empty, and both branches end in initProductDetail, so
        // the product load always starts from here.
        if (instanceConfig.metadata.isEmpty()) {
            setMetadata()
        } else {
            initProductDetail()
        }

        val linkBluePointsTextView: TextView? = findViewById(R.id.tvLinkBluePoints)
        // Opens the in-app web view on a fixed page with a fixed title; CLEAR_TOP reuses an
        // existing instance of that screen in the task instead of stacking a new one.
        linkBluePointsTextView?.setOnClickListener {
            val webViewIntent = Intent(this, WebViewActivity::class.java)
            webViewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            webViewIntent.putExtra("title", "Monedero Azul ®")
            webViewIntent.putExtra("url", "https://www.rewards.example")
            startActivity(webViewIntent)
        }

        val waRequestLayout: RelativeLayout? = findViewById(R.id.btnAtentionRequest)
        waRequestLayout?.setOnClickListener {
            // Builds the product's address from the baseURLInstance resource plus product.url and
            // opens a chat link with it through ACTION_VIEW; if no app handles the link, or
            // product is not loaded yet, the exception lands in the catch and a toast is shown.
            try {
                val baseURLInstance = getString(R.string.baseURLInstance)
                val message = "Hola, necesito información de este producto: " + baseURLInstance + product.url
                val whatsAppIntent = Intent(Intent.ACTION_VIEW)
                val waUrl = "http://api.whatsapp.com/send?phone=5215550000000&text=$message"
                whatsAppIntent.data = Uri.parse(waUrl)
                startActivity(whatsAppIntent)
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this, "No hemos podido iniciar la conversación", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun initProductDetail() {
        // Runs on the UI thread so getInfo can touch views directly; the body is dispatched after
        // the current callback returns and suspends only at the awaited requests.
        GlobalScope.launch(Dispatchers.Main) { getInfo(itemSKU, false) }
    }

    fun init() {
        // Returns the detail scroll view to the top, which matters when another product is loaded
        // in place.
        val nestedScrollView: NestedScrollView? = findViewById(R.id.containerView)
        nestedScrollView?.scrollTo(0, 0)
    }

    private fun setToolbar() {
        setSupportActionBar(findViewById(R.id.main_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        supportActionBar?.title = ""
    }
    /**
     * Copies the fields getInfo assigned into the views, so it must run after them. Prices pass
     * through toFloat and Utilities().numberFormat: for price 1000 and savingPrice 200 the main
     * price shows 800 and the real price shows 1000 struck through.
     */
    private fun showItem() {
        var textView: TextView? = findViewById(R.id.tvItemBrand)
        textView?.text = itemBrand
        textView = findViewById(R.id.tvItemName)
        textView?.text = itemName
        supportActionBar?.title = itemName
        textView = findViewById(R.id.tvItemDescription)
        textView?.text = itemDescription
        textView = findViewById(R.id.tvItemSKU)
        textView?.text = "Código: $itemSKU"
        textView = findViewById(R.id.tvItemPrice)
        textView?.text = Utilities().numberFormat(itemPrice.toFloat())
        textView = findViewById(R.id.tvItemRealPrice)
        textView?.text = Utilities().numberFormat(itemRealPrice.toFloat())
        // Adds the strike-through flag to the flags the view already has instead of replacing
        // them.
        textView?.paintFlags = textView?.paintFlags!! or Paint.STRIKE_THRU_TEXT_FLAG
        textView = findViewById(R.id.tvItemAmount)
        // itemAmount is creditPrice divided by partiality, so a creditPrice of 1200 over 12
        // payments shows 100 here and 12 in the line below.
        textView?.text = "Desde " + Utilities().numberFormat(itemAmount.toFloat()) + " quincenales"
        textView = findViewById(R.id.tvCreditPrice)
        textView?.text = "${Utilities().numberFormat(itemCreditPrice.toFloat())} en $itemNumberPayments quincenas"
        // The discount text drops a zero decimal part: "15.0" splits into "15" and "0" and shows
        // 15% descuento, while "12.5" keeps its decimal; a value with no dot writes no text here.
        val arrDiscount = itemDiscount.split(".")
        if (1 < arrDiscount.size) {
            if ((arrDiscount[1] == "0") or (arrDiscount[1] == "0.0") or (arrDiscount[1] == "0.00")) {
                textView = findViewById(R.id.tvItemDiscount)
                textView?.text = "${arrDiscount[0]}% descuento"
            } else {
                textView = findViewById(R.id.tvItemDiscount)
                textView?.text = "$itemDiscount% descuento"
            }
        }

        // Visibility is decided separately from the text: only the exact string "0.0" hides both
        // the discount and the struck-through real price.
        textView = findViewById(R.id.tvItemDiscount)
        if (itemDiscount == "0.0") {
            textView?.visibility = View.GONE
            textView = findViewById(R.id.tvItemRealPrice)
            textView?.visibility = View.GONE
        } else {
            textView?.visibility = View.VISIBLE
            textView = findViewById(R.id.tvItemRealPrice)
            textView?.visibility = View.VISIBLE
        }

        // An empty description hides the whole description block.
        if (itemDescription.isEmpty()) {
            val llDescriptionContainer: LinearLayout? = findViewById(R.id.llDescriptionContainer)
            llDescriptionContainer?.visibility = View.GONE
        }
    }

    private fun shoppingCartCount() {
        // Refreshes the cart badge without waiting; it is called on create, after a successful add
        // and whenever a launched screen returns.
        GlobalScope.launch(Dispatchers.Main) { getInfoCart() }
    }

    /**
     * Loads one product and rebuilds the screen for it. Each awaited call runs in sequence on the
     * UI thread: the detail, the recently viewed registration when a session is active, the
     * similar and presentation lists, then stock, and only after all of these are the text fields
     * and buttons filled. Any exception stops the remaining steps and only hides the progress bar.
     */
    private suspend fun getInfo(itemSKU: String, changeColor: Boolean) {
        try {
            val progressBar: ProgressBar? = findViewById(R.id.progressBar)
            progressBar?.visibility = View.VISIBLE
            progressBar?.bringToFront()

            // Stores the trimmed SKU so later steps, the buttons and the presentation matching all
            // use the same value.
            this.itemSKU = itemSKU.trim()
            // Filter sent as a JSON string: match code exactly and include the brand relation; the
            // brand name read below comes from product.brand.
            val itemSKUQuery = "{\"where\":{\"code\":\"${this.itemSKU}\"},\"include\":[\"brand\"]}"
            product = retrofitClient.getItemDetail(itemSKUQuery).await()

            mFirebaseAnalytics.eventProductDetail(this, product)
            if (product.photos != null && product.photos!!.isNotEmpty()) {
                // Glide's submit().get() blocks until each bitmap is loaded, so the sizing runs on
                // a plain background thread rather than in this coroutine on the UI thread.
                Thread {
                    kotlin.run {
                        try {
                            setOrientation(product.photos!!)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }.start()
            }

            // VALIDAR QUE EL PRODUCTO TENGA INFORMACION DE PUNTOS AZUL ANTES DE MOSTRAR LA INFORMACION
            if (product.bluePoints == null) {
                findViewById<LinearLayout>(R.id.containerBluePoints)?.visibility = View.GONE
            } else {
                // A present bluePoints block is shown only when its status is true, and then its
                // win value must be non-null.
                if (product.bluePoints!!.status) {
                    findViewById<LinearLayout>(R.id.containerBluePoints)?.visibility = View.VISIBLE
                    val tvBluePoints: TextView? = findViewById(R.id.tvBluePoints)
                    tvBluePoints?.text = product.bluePoints!!.win!! + "\npuntos"
                } else {
                    findViewById<LinearLayout>(R.id.containerBluePoints)?.visibility = View.GONE
                }
            }

            // getStockItem reads this flag, so it has to be set before stock is loaded further
            // down.
            isDepartamental = product.genderCode > 4

            // Without an active session the recently viewed and recommended blocks are hidden and
            // no view is recorded; with one, the view is recorded here and the lists are fetched
            // later by getBottomBlocks.
            if (!session.getIsActive()) {
                val llBottomView: LinearLayout? = findViewById(R.id.llRecentlyViewProductsContainer)
                llBottomView?.visibility = View.GONE
                val llRecommendedProductsContainer: LinearLayout? = findViewById(R.id.llRecommendedProductsContainer)
                llRecommendedProductsContainer?.visibility = View.GONE
            } else {
                addRecentlyView(this.itemSKU)
            }

            // initProductDetail passes false, so the similar and presentation lists are fetched
            // again on every load, including after switching presentation.
            if (!changeColor) {
                getSimilarProducts(product.code, product.genderCode.toString(), product.brandCode.toString(), product.sublineCode.toString())
                getOtherPresentation(product.modelCode, product.brandCode.toString(), product.sublineCode.toString())
            }

            // Stock is loaded after isDepartamental is set, because the size grid and the
            // automatic size choice depend on that flag; a successful stock load also starts the
            // bottom product blocks.
            getStockItem(this.itemSKU)

            itemDescription = product.description
            itemName = product.name
            itemBrand = product.brand!!.name
            // The sale price is price minus savingPrice and the per-payment amount is creditPrice
            // divided by partiality; brand and stock are read with !!, so a product missing either
            // ends the load in the catch before showItem.
            itemPrice = (product.price - product.savingPrice).toString()
            itemRealPrice = product.price.toString()
            itemDiscount = product.percentagePrice.toString()
            itemAmount = (product.creditPrice / product.partiality).toString()
            itemCreditPrice = product.creditPrice.toString()
            itemNumberPayments = product.partiality
            itemWithStock = WithStock(product.stock!!.status, product.stock!!.deliveryDays)
            percentDiscount = product.percentagePrice

            if (product.photos != null) {
                product.photos?.forEach {
                    imagesItem.add(it.description)
                }
            }

            // Binding the adapter again on each load makes the strip show the current photo list.
            mAdapter.PicturesItemsAdapter(imagesItem, this, false)
            val itemPictures: RecyclerView? = findViewById(R.id.rvItemPictures)
            itemPictures?.setHasFixedSize(true)
            itemPictures?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            itemPictures?.adapter = mAdapter

            // Texts are filled only now, after all earlier awaits; then the scroll view returns to
            // the top and the spinner is hidden.
            showItem()
            init()
            progressBar?.visibility = View.GONE

            // Restricted products hide btnAddShoppingCart, btnPaymentCrediVale and
            // containerPayments and relabel btnGoToPayment; the else branch shows the add button
            // and the payments container again for an unrestricted product.
            if (product.restricted) {
                val btnAddshoppingCart: Button? = findViewById(R.id.btnAddShoppingCart)
                btnAddshoppingCart?.visibility = View.GONE
                val btnCrediVale: LinearLayout? = findViewById(R.id.btnPaymentCrediVale)
                btnCrediVale?.visibility = View.GONE
                val containerPayments: LinearLayout? = findViewById(R.id.containerPayments)
                containerPayments?.visibility = View.GONE
                val btnGoToPayment: Button? = findViewById(R.id.btnGoToPayment)
                btnGoToPayment?.text = "Comprar con CrediVale®"
            } else {
                val btnAddshoppingCart: Button? = findViewById(R.id.btnAddShoppingCart)
                btnAddshoppingCart?.visibility = View.VISIBLE
                val containerPayments: LinearLayout? = findViewById(R.id.containerPayments)
                containerPayments?.visibility = View.VISIBLE
            }

            // Listeners are set again on each load; setOnClickListener replaces the previous one,
            // and the lambdas read the current fields at click time.
            val btnAddshoppingCart: Button? = findViewById(R.id.btnAddShoppingCart)
            btnAddshoppingCart?.setOnClickListener {
                // A null payment method means a plain add; btnPaymentCrediVale passes 1, which
                // after a successful add opens the cart with that method preselected.
                GlobalScope.launch(Dispatchers.Main) { addToShoppingCart(null) }
            }

            val btnCrediVale: LinearLayout? = findViewById(R.id.btnPaymentCrediVale)
            btnCrediVale?.setOnClickListener {
                GlobalScope.launch(Dispatchers.Main) { addToShoppingCart(1) }
            }

            val btnGoToPayment: Button? = findViewById(R.id.btnGoToPayment)
            // Checkout requires a login token and a chosen size, and sends the size code as a
            // float together with the article, quantity and restricted flag.
            btnGoToPayment?.setOnClickListener {
                if (session.getToken().isEmpty()) {
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.logoutValidation), Snackbar.LENGTH_SHORT).show()
                } else if (itemSize.isEmpty()) {
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.emptySizeValidation), Snackbar.LENGTH_SHORT).show()
                } else {
                    val goToPaymentIntent = Intent(this, QuickShoppingActivity::class.java)
                    goToPaymentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    goToPaymentIntent.putExtra("itemSKU", itemSKU)
                    goToPaymentIntent.putExtra("selectedArticle", selectedArticle)
                    goToPaymentIntent.putExtra("itemSize", itemSize.toFloat())
                    goToPaymentIntent.putExtra("itemQuantity", itemQuantity)
                    goToPaymentIntent.putExtra("isLocal", isLocal)
                    goToPaymentIntent.putExtra("productRestricted", product.restricted)
                    goToPaymentIntent.putExtra("clickcollect", false)
                    startActivityForResult(goToPaymentIntent, REQUEST_FAST_SHOPPING)
                }
            }

            val btnClickCollect: Button? = findViewById(R.id.btnClickCollect)
            // Same checks and extras as the checkout button; the only difference is the
            // clickcollect extra set to true.
            btnClickCollect?.setOnClickListener {
                if (session.getToken().isEmpty()) {
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.logoutValidation), Snackbar.LENGTH_SHORT).show()
                } else if (itemSize.isEmpty()) {
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.emptySizeValidation), Snackbar.LENGTH_SHORT).show()
                } else {
                    val goToPaymentIntent = Intent(this, QuickShoppingActivity::class.java)
                    goToPaymentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    goToPaymentIntent.putExtra("itemSKU", itemSKU)
                    goToPaymentIntent.putExtra("selectedArticle", selectedArticle)
                    goToPaymentIntent.putExtra("itemSize", itemSize.toFloat())
                    goToPaymentIntent.putExtra("itemQuantity", itemQuantity)
                    goToPaymentIntent.putExtra("isLocal", isLocal)
                    goToPaymentIntent.putExtra("productRestricted", product.restricted)
                    goToPaymentIntent.putExtra("clickcollect", true)
                    startActivityForResult(goToPaymentIntent, REQUEST_FAST_SHOPPING)
                }
            }

            val btnShowLocations: LinearLayout? = findViewById(R.id.btnShowLocations)
            btnShowLocations?.setOnClickListener {
                // When no size is chosen, the first stock row's size is used just for this launch,
                // with a zero decimal dropped ("27.0" becomes "27"). It is reset to empty
                // afterwards so cart and checkout still demand an explicit choice; the extras are
                // already copied into the intent, so the reset does not reach the opened screen.
                val emptySize = itemSize.isEmpty()
                if (emptySize && stock.isNotEmpty()) {
                    itemSize = stock[0].size
                    val arrSize = stock[0].size.split(".")
                    itemSize = if (arrSize.size > 1 && arrSize[1] == "0") {
                        arrSize[0]
                    } else {
                        stock[0].size
                    }
                }
                val locationsIntent = Intent(this, ItemLocationActivity::class.java)
                locationsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                locationsIntent.putExtra("stock", Gson().toJson(stock))
                locationsIntent.putExtra("sizes", Gson().toJson(product.sizes))
                locationsIntent.putExtra("measurements", Gson().toJson(product.measurements))
                locationsIntent.putExtra("selectedSize", itemSize)
                locationsIntent.putExtra("productId", itemSKU)
                locationsIntent.putExtra("itemDescription", findViewById<TextView>(R.id.tvItemName)!!.text.toString().trim())
                startActivity(locationsIntent)
                if (emptySize) {
                    itemSize = ""
                }
            }

        } catch (e: Exception) {
            // Any failure, including a missing brand or stock block, ends here with the spinner
            // hidden and the rest of this load skipped.
            e.printStackTrace()
            val progressBar: ProgressBar? = findViewById(R.id.progressBar)
            progressBar?.visibility = View.GONE
        }
    }

    /**
     * Runs on the background thread started in getInfo. Each photo is downloaded as a full bitmap;
     * square and landscape ones are skipped, and each portrait one resizes the pager to its size
     * plus fixed padding, so the last portrait photo wins. A 600x900 photo gives a pager 850 wide
     * and 1300 high. The layout change goes through runOnUiThread because views may only be
     * touched on the main thread.
     */
    private fun setOrientation(photos: List<ItemPhotos>) {
        try {
            photos.forEach {
                val picturesBaseUrl = getString(R.string.picturesBaseUrl) + it.description
                val future: Bitmap = Glide.with(applicationContext).asBitmap().load(picturesBaseUrl).submit().get()
                if (future.width > future.height || future.height <= future.width) {
                    return@forEach
                }
                val mPagerHeight = future.height + 400
                val mPagerWidth = future.width + 250
                runOnUiThread {
                    val pager = findViewById<ViewPager>(R.id.mPager)
                    pager?.layoutParams?.height = mPagerHeight
                    pager?.layoutParams?.width = mPagerWidth
                    pager?.requestLayout()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fetches stock rows for the SKU and turns them into size chips: each size loses a ".0"
     * suffix, each stock count keeps only its integer part, and rows with the same size merge by
     * summing counts. Chips are then sorted numerically, relabelled with measurements when the
     * product has them, and bound to a three-column grid.
     */
    private suspend fun getStockItem(itemSKU: String) {
        try {
            val progressBar: ProgressBar? = findViewById(R.id.progressBar)
            progressBar?.visibility = View.VISIBLE
            progressBar?.bringToFront()
            stock = retrofitClient.getStockItem(itemSKU).await()
            // String comparison, so "10.0" sorts before "9.0"; the numeric order comes later from
            // sortBy.
            stock.sortWith(Comparator<StockResponse> { item1, item2 -> item1.size.compareTo(item2.size) })

            sizes.clear()
            stock.forEach {
                // Stock "3.0" becomes 3 and size "25.0" becomes "25", while "25.5" stays as it is;
                // both values must contain a dot for index 1 to exist.
                val arrStock = it.stock.split(".")
                val arrSize = it.size.split(".")
                val sizeValue = if (arrSize[1] == "0") {
                    arrSize[0]
                } else {
                    it.size
                }
                val size = SizesFilter(sizeValue, arrStock[0].toInt(), false, it.article)
                // Two rows of "26.0" with 2 and 3 in stock become one chip "26" with count 5; the
                // merged chip keeps the article of the first row.
                var notFind = true
                sizes.forEach {
                    if (it.value == size.value) {
                        it.count += size.count
                        notFind = false
                    }
                }
                if (notFind) {
                    sizes.add(size)
                }

                //check for departamental product
                if (isDepartamental) {
                    // Products without sizes get the first chip selected automatically so the cart
                    // actions work without a tap; this repeats on every row but always reads index
                    // 0, and it runs before the numeric sort below, so it takes the first size in
                    // string order.
                    itemSize = sizes[0].value
                    available = sizes[0].count
                    selectedArticle = sizes[0].article
                }
            }

            // Numeric order by value; labels that are not numbers give null, which sortBy places
            // first.
            sizes.sortBy { it.value.toDoubleOrNull() }

            // When measurement labels exist, a chip whose value equals product.sizes[i] is
            // relabelled with measurements[i], and onSizesFilterClick maps the label back; with
            // sizes ["26","27"] and measurements ["S","M"], chip "27" shows "M". i walks both
            // lists in step, so they must be the same length.
            if (product.measurements.isNotEmpty() && product.measurements[0].isNotEmpty()) {
                var i = 0
                product.sizes!!.forEach {
                    sizes.forEach { size ->
                        if (it == size.value) {
                            size.value = product.measurements[i]
                        }
                    }
                    i++
                }
            }

            sizesFilterAdapter.SizesFilterAdapter(sizes, this, true)
            val sizeList: RecyclerView? = findViewById(R.id.rvSizeList)
            sizeList?.setHasFixedSize(true)
            // Three chips per row.
            sizeList?.layoutManager = GridLayoutManager(this, 3)
            sizeList?.adapter = sizesFilterAdapter

            progressBar?.visibility = View.GONE

            //item departamental no tiene tallas
            if (isDepartamental) {
                val sizeList: RecyclerView? = findViewById(R.id.rvSizeList)
                sizeList?.visibility = View.GONE
                val llSizeHeaderContainer: LinearLayout? = findViewById(R.id.llSizeHeaderContainer)
                llSizeHeaderContainer?.visibility = View.GONE
            } else {
                val sizeList: RecyclerView? = findViewById(R.id.rvSizeList)
                sizeList?.visibility = View.VISIBLE
                val llSizeHeaderContainer: LinearLayout? = findViewById(R.id.llSizeHeaderContainer)
                llSizeHeaderContainer?.visibility = View.VISIBLE
            }

            progressBar?.visibility = View.GONE
            // The bottom product blocks are only requested when the stock step finished without an
            // exception.
            getBottomBlocks()

        } catch (e: Exception) {
            val progressBar: ProgressBar? = findViewById(R.id.progressBar)
            progressBar?.visibility = View.GONE
            e.printStackTrace()
        }
    }

    /**
     * Refreshes the cart contents and badge; a null or empty cart, or any failure, hides the
     * badge, and otherwise totalProducts is shown after trimming.
     */
    private suspend fun getInfoCart() {
        try {
            itemsCart.clear()
            val shoppingCart: ShoppingCartResponse? = retrofitClient.getShoppingCart().await()
            if (shoppingCart != null) {
                itemsCart = shoppingCart.products
                if (itemsCart.isNotEmpty()) {
                    badge?.visibility = View.VISIBLE
                    badge?.text = shoppingCart.totalProducts!!.trim()
                } else {
                    badge?.visibility = View.GONE
                }
            } else {
                badge?.visibility = View.GONE
            }
            val progressBar: ProgressBar? = findViewById(R.id.progressBar)
            progressBar?.visibility = View.GONE

        } catch (e: Exception) {
            val progressBar: ProgressBar? = findViewById(R.id.progressBar)
            progressBar?.visibility = View.GONE
            badge?.visibility = View.GONE
            e.printStackTrace()
        }
    }

    /**
     * Adds the current SKU, article, size and quantity to the server cart; with no size chosen it
     * only shows the validation message. On success it logs analytics, shows a message and
     * refreshes the badge, and when paymentMethod is not null it opens the cart with that method
     * after 3000 ms. A reply with added false ends without a message, and HTTP or other failures
     * show the same transaction error.
     */
    internal suspend fun addToShoppingCart(paymentMethod: Int?) {
        try {
            val progressBar: ProgressBar? = findViewById(R.id.progressBar)
            progressBar?.visibility = View.VISIBLE
            progressBar?.bringToFront()

            if (itemSize.isEmpty()) {
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.emptySizeValidation), Snackbar.LENGTH_SHORT).show()
            } else {
                // itemSize.toFloat() sends the size code as a number, so "26" goes out as 26.0.
                val newItemCart = NewItemCartRequest(itemSKU, selectedArticle, itemSize.toFloat(), itemQuantity)
                val addToShoppingCart: AddCartItemResponse = retrofitClient.addToShoppingCart(DataNewItemCart(newItemCart)).await()
                if (addToShoppingCart.added) {
                    mFirebaseAnalytics.eventShoppingCart(this, newItemCart, product)
                    val message = String.format(Locale.ROOT, getString(R.string.itemAddedShopingCart), itemSKU)
                    Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show()
                    shoppingCartCount()

                    if (paymentMethod != null) {
                        if (itemSize.isNotEmpty()) {
                            // Handler() with no looper argument binds to the current thread's
                            // looper; this coroutine runs on Main, so the delayed block runs on
                            // the UI thread.
                            Handler().postDelayed({
                                val cartIntent = Intent(this, ShoppingCartActivity::class.java)
                                cartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                cartIntent.putExtra("paymentMethodSelected", true)
                                cartIntent.putExtra("paymentMethodId", paymentMethod)
                                startActivityForResult(cartIntent, REQUEST_SHOPPING_CART)
                            }, 3000)
                        }
                    }
                }
            }
            progressBar?.visibility = View.GONE

        } catch (e: HttpException) {
            val progressBar: ProgressBar? = findViewById(R.id.progressBar)
            progressBar?.visibility = View.GONE
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.transactionError), Snackbar.LENGTH_SHORT).show()
        } catch (e: Exception) {
            e.printStackTrace()
            val progressBar: ProgressBar? = findViewById(R.id.progressBar)
            progressBar?.visibility = View.GONE
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.transactionError), Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * Records the SKU as recently viewed on the server; the response is not used and failures are
     * only logged.
     */
    private suspend fun addRecentlyView(itemSKU: String) {
        try {
            val progressBar: ProgressBar? = findViewById(R.id.progressBar)
            progressBar?.visibility = View.VISIBLE
            progressBar?.bringToFront()
            retrofitClient.addRecentlyViewProduct(AddRecentlyProductRequest(AddRecentlyProductParams(itemSKU))).await()
            progressBar?.visibility = View.GONE

        } catch (e: Exception) {
            val progressBar: ProgressBar? = findViewById(R.id.progressBar)
            progressBar?.visibility = View.GONE
            e.printStackTrace()
        }
    }

    /**
     * Builds the metadata JSON from the device IP, the stored uuid and the device id (empty when
     * none), stores it in instanceConfig and then starts the first load.
     */
    private fun setMetadata() {
        instanceConfig.metadata = Gson().toJson(Metadata(Utilities().getIp(this), instanceConfig.uuid, Utilities().getDeviceId(this) ?: ""))
        initProductDetail()
    }

    /**
     * Fills the recently viewed strip, and hides its container on an empty result or failure;
     * getBottomBlocks awaits this before the recommended request, so the two never overlap.
     */
    private suspend fun getRecentlyViewProducts() {
        try {
            //recuperar los productos vistos por el usuario
            val recentlyViewProducts = retrofitClient.getRecentlyViewProducts().await()
            recentlyProductsList = Utilities().categoryItemToItemCategories(recentlyViewProducts, this)
            if (recentlyProductsList.isNotEmpty()) {
                findViewById<LinearLayout>(R.id.llRecentlyViewProductsContainer)?.visibility = View.VISIBLE
                recentlyProductsAdapter.ItemsCategoriesAdapter(recentlyProductsList, this, false, true, "MOSAICO", "")
                val recentlyList: RecyclerView? = findViewById(R.id.rvRecentlyViewProducts)
                recentlyList?.setHasFixedSize(true)
                recentlyList?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
                recentlyList?.adapter = recentlyProductsAdapter
            } else {
                findViewById<LinearLayout>(R.id.llRecentlyViewProductsContainer)?.visibility = View.GONE
            }
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE

        } catch (e: Exception) {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            e.printStackTrace()
            findViewById<LinearLayout>(R.id.llRecentlyViewProductsContainer)?.visibility = View.GONE
        }
    }

    /**
     * Same pattern as the recently viewed strip, applied to the recommended list and its own
     * container.
     */
    private suspend fun getRecommendedProducts() {
        try {
            //recuperar los productos recomendados por el sistema al usuario
            val recommendedsProducts = retrofitClient.getRecommendedProducts().await()
            recommendedProductsList = Utilities().categoryItemToItemCategories(recommendedsProducts, this)
            if (recommendedProductsList.isNotEmpty()) {
                findViewById<LinearLayout>(R.id.llRecommendedProductsContainer)?.visibility = View.VISIBLE
                recommendedProductsAdapter.ItemsCategoriesAdapter(recommendedProductsList, this, false, true, "MOSAICO", "")
                val recentlyRecommendedList: RecyclerView? = findViewById(R.id.rvRecommendedProducts)
                recentlyRecommendedList?.setHasFixedSize(true)
                recentlyRecommendedList?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
                recentlyRecommendedList?.adapter = recommendedProductsAdapter
            } else {
                findViewById<LinearLayout>(R.id.llRecommendedProductsContainer)?.visibility = View.GONE
            }
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE

        } catch (e: Exception) {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            e.printStackTrace()
            findViewById<LinearLayout>(R.id.llRecommendedProductsContainer)?.visibility = View.GONE
        }
    }

    /**
     * Requests up to 8 products that share the gender, brand and subline codes, using nlike on
     * code to leave the current SKU out. The codes go in as bare JSON numbers, so they must be
     * numeric text. The scroll container is made visible on both the success and the failure path.
     */
    private suspend fun getSimilarProducts(itemSKU: String, genderCode: String, brandCode: String, sublineId: String) {
        try {
            val progressBar: ProgressBar? = findViewById(R.id.progressBar)
            progressBar?.visibility = View.VISIBLE
            progressBar?.bringToFront()

            val sqlSimilar = "{\"where\":{\"and\":[{\"genderCode\":$genderCode},{\"brandCode\":$brandCode},{\"sublineCode\":$sublineId},{\"code\":{\"nlike\":\"$itemSKU\"}}]},\"limit\":8,\"include\":[\"brand\", \"gender\"]}"
            val similarProducts = retrofitClient.getBasicProducts(sqlSimilar).await()
            similarProductsList = Utilities().categoryItemToItemCategories(similarProducts, this)
            if (similarProductsList.isNotEmpty()) {
                findViewById<LinearLayout>(R.id.llSimilarProducts)?.visibility = View.VISIBLE
                similarProductsAdapter.ItemsCategoriesAdapter(similarProductsList, this, false, true, "MOSAICO", "")
                val productsList: RecyclerView? = findViewById(R.id.rvProducts)
                productsList?.setHasFixedSize(true)
                productsList?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
                productsList?.adapter = similarProductsAdapter
            } else {
                findViewById<LinearLayout>(R.id.llSimilarProducts)?.visibility = View.GONE
            }
            progressBar?.visibility = View.GONE
            val containerView: NestedScrollView? = findViewById(R.id.containerView)
            containerView?.visibility = View.VISIBLE

        } catch (e: Exception) {
            e.printStackTrace()
            val progressBar: ProgressBar? = findViewById(R.id.progressBar)
            progressBar?.visibility = View.GONE
            val containerView: NestedScrollView? = findViewById(R.id.containerView)
            containerView?.visibility = View.VISIBLE
        }
    }

    /**
     * Fetches all products with the same modelCode, brand and subline, drops those without photos
     * and shows the strip only when more than one remains. Each thumbnail is the thumbs base URL
     * plus the first photo's description, and the entry whose code equals the current SKU is
     * marked selected, or index 0 if none matches. itemsPresentationList is built from the same
     * filtered list and is indexed by the tapped position in onGeneralItemClick.
     */
    private suspend fun getOtherPresentation(modelCode: String, brandCode: String, subLineId: String) {
        try {
            val progressBar: ProgressBar? = findViewById(R.id.progressBar)
            progressBar?.visibility = View.VISIBLE
            progressBar?.bringToFront()

            val sqlPresentation = "{\"where\":{\"modelCode\":\"$modelCode\",\"brandCode\":$brandCode,\"sublineCode\":$subLineId},\"include\":[\"color\",\"brand\"]}"
            val itemsPresentation = retrofitClient.getBasicProducts(sqlPresentation).await()
            val picturesBaseUrl = getString(R.string.picturesThumbsUrl)
            val pictures = mutableListOf<String>()
            var selected = 0
            itemsPresentation.removeAll { it.photos.isNullOrEmpty() }
            if (itemsPresentation.size > 1) {
                val presentationsRecyclerView: RecyclerView? = findViewById(R.id.rvItemPresentation)
                presentationsRecyclerView?.visibility = View.VISIBLE
                val tvPresentation: TextView? = findViewById(R.id.tvPresentation)
                tvPresentation?.visibility = View.VISIBLE
                val divider2: View? = findViewById(R.id.divider2)
                divider2?.visibility = View.VISIBLE

                itemsPresentationList = Utilities().categoryItemToItemCategories(itemsPresentation, this)
                itemsPresentation.forEachIndexed { index, it ->
                    pictures.add(picturesBaseUrl + it.photos!![0].description)
                    if (itemSKU == it.code) {
                        selected = index
                    }
                }
                otherPresentationAdapter.PresentationsItemAdapter(pictures, this)
                presentationsRecyclerView?.setHasFixedSize(true)
                presentationsRecyclerView?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
                presentationsRecyclerView?.adapter = otherPresentationAdapter
                otherPresentationAdapter.changeSelected(selected)

            } else {
                val presentationsRecyclerView: RecyclerView? = findViewById(R.id.rvItemPresentation)
                presentationsRecyclerView?.visibility = View.GONE
                val tvPresentation: TextView? = findViewById(R.id.tvPresentation)
                tvPresentation?.visibility = View.GONE
                val divider2: View? = findViewById(R.id.divider2)
                divider2?.visibility = View.GONE
            }
            progressBar?.visibility = View.GONE

        } catch (e: Exception) {
            val progressBar: ProgressBar? = findViewById(R.id.progressBar)
            progressBar?.visibility = View.GONE
            e.printStackTrace()
        }
    }

    /**
     * Builds four fixed benefit cards entirely from string resources; it needs neither network nor
     * session, which is why it can run before they are initialised in onCreate.
     */
    private fun getBenefitsBlock() {
        val tvBenefitsTitle: TextView? = findViewById(R.id.tvBenefitsTitle)
        tvBenefitsTitle?.text = getString(R.string.benefitBlockTitle)

        val benefitsItems: MutableList<ConfigsItemsResponse> = mutableListOf()
        benefitsItems.add(ConfigsItemsResponse(getString(R.string.benefitItemBanner),
            getString(R.string.benefitItemTitle),
            getString(R.string.benefitItemDescription)
        ))
        benefitsItems.add(ConfigsItemsResponse(getString(R.string.benefitItem2Banner),
            getString(R.string.benefitItem2Title),
            getString(R.string.benefitItem2Description)
        ))
        benefitsItems.add(ConfigsItemsResponse(getString(R.string.benefitItem3Banner),
            getString(R.string.benefitItem3Title),
            getString(R.string.benefitItem3Description)
        ))
        benefitsItems.add(ConfigsItemsResponse(getString(R.string.benefitItem4Banner),
            getString(R.string.benefitItem4Title),
            getString(R.string.benefitItem4Description)
        ))

        val mAdapter = BenefitBlockAdapter()
        mAdapter.BenefitBlockAdapter(benefitsItems, 1)
        val mRecyclerView: RecyclerView? = findViewById(R.id.rvBenefitBlock)
        mRecyclerView?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        mRecyclerView?.adapter = mAdapter
    }

    /**
     * Asks for delivery information for this SKU at one size and the session zip code, returning
     * the first entry, or null when the list is empty or anything fails, including a size that
     * toFloat cannot parse.
     */
    private suspend fun locationsProducts(size: String): ProductsLocationResponse? {
        return try {
            val progressBar: ProgressBar? = findViewById(R.id.progressBar)
            progressBar?.visibility = View.VISIBLE
            progressBar?.bringToFront()
            val locationsRequest = arrayListOf<ProductLocationRequest>()
            locationsRequest.add(ProductLocationRequest(this.itemSKU, size.toFloat(), StockRequest(true, ""), 1))
            val locationsProducts = LocationsProductsRequest(session.getZipCode(), locationsRequest)
            val products = retrofitClient.getProductsLocations(DataLocationsProducts(locationsProducts)).await()
            progressBar?.visibility = View.GONE
            if (products.isNotEmpty()) {
                products[0]
            } else {
                null
            }

        } catch (e: Exception) {
            val progressBar: ProgressBar? = findViewById(R.id.progressBar)
            progressBar?.visibility = View.GONE
            e.printStackTrace()
            null
        }
    }

    //CLICK EVENTS

    override fun onItemsCategoriesClick(itemsCategories: ItemsCategories, option: Int) {
        // Loads a product picked from one of the product strips in place: the size choice, photos
        // and similar list are reset, the availability and delivery notes hidden, and the same
        // load runs for the new SKU.
        itemSize = ""
        imagesItem.clear()
        similarProductsList.clear()
        itemSKU = itemsCategories.itemSKU
        itemSize = ""
        findViewById<TextView>(R.id.availableInfo)?.visibility = View.GONE
        findViewById<TextView>(R.id.daysDelivery)?.visibility = View.GONE
        initProductDetail()
    }

    /**
     * Option 100 only moves the highlight in the photo strip. Option 200 switches to the tapped
     * presentation: it takes the SKU from itemsPresentationList at that position, resets photos
     * and size, hides the availability notes and reloads.
     */
    override fun onGeneralItemClick(position: Int, option: Int) {
        if (option == 100) {
            mAdapter.changeSelected(position)
        }
        if (option == 200) {
            otherPresentationAdapter.changeSelected(position)
            itemSKU = itemsPresentationList[position].itemSKU
            imagesItem.clear()
            itemSize = ""
            findViewById<TextView>(R.id.availableInfo)?.visibility = View.GONE
            findViewById<TextView>(R.id.daysDelivery)?.visibility = View.GONE
            initProductDetail()
        }
    }

    override fun onSearchFilterClick(item: CategoryItemResponse, option: Int) {
        // Opens the other product detail screen for the tapped result instead of reloading here;
        // it reuses the cart request code, and the return triggers a badge refresh.
        val itemDetailIntent = Intent(this, ProductDetailActivity::class.java)
        itemDetailIntent.putExtra("itemSKU", item.code)
        itemDetailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivityForResult(itemDetailIntent, REQUEST_SHOPPING_CART)
    }

    override fun onSizesFilterClick(sizesFilter: SizesFilter, view: CheckBox) {
        //se valida si el producto tiene measurements para utilizar la etiqueta como size y no el en lugar del size que es el código
        if (product.measurements.isNotEmpty()) {
            if (product.measurements[0].isNullOrEmpty()) {
                itemSize = sizesFilter.value
            } else {
                var i = 0
                product.measurements.forEach {
                    if (it == sizesFilter.value) {
                        itemSize = product.sizes!![i]
                    }
                    i++
                }
            }
        } else {
            itemSize = sizesFilter.value
        }
        // Keeps only this chip checked, then records its count and article for the cart and
        // checkout.
        sizesFilterAdapter.selectOnlyOneSize(sizesFilter)
        available = sizesFilter.count
        selectedArticle = sizesFilter.article
        // Finds the stock row whose size, with a ".0" suffix dropped as in getStockItem, equals
        // the chip value; the last matching row wins.
        stock.forEach {
            val arrStock = it.size.split(".")
            val sizeValue: String = if (arrStock[1] == "0") {
                arrStock[0]
            } else {
                it.size
            }
            if (sizesFilter.value == sizeValue) {
                article = it.article
            }
        }

        // Delivery information needs a zip code. The request is awaited inside the coroutine, so
        // the hide at the end of this method runs first and the text is shown only when a response
        // arrives.
        if (session.getZipCode().isNotEmpty()) {
            GlobalScope.launch(Dispatchers.Main) {
                val response = locationsProducts(itemSize)
                if (response != null) {
                    val daysDelivery: TextView? = findViewById(R.id.daysDelivery)
                    daysDelivery?.text = response.description
                    daysDelivery?.setTextColor(Color.parseColor(response.color))
                    daysDelivery?.visibility = View.VISIBLE
                }
            }
        }
        findViewById<TextView>(R.id.availableInfo)?.text = "${sizesFilter.count} disponibles."
        // Counts above 10 hide the availability note, and 10 or fewer show it.
        if (sizesFilter.count > 10) {
            findViewById<TextView>(R.id.availableInfo)?.visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.availableInfo)?.visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.daysDelivery)?.visibility = View.GONE
    }

    //ACTIVITY FUNCTIONS

    override fun onBackPressed() {
        // RESULT_OK is set before finishing so the caller's onActivityResult receives success; the
        // home arrow below does the same.
        setResult(RESULT_OK, Intent())
        super.onBackPressed()
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.shopping_menu, menu)
        // Search is hidden on this screen; the cart entry uses a custom action view, so its button
        // gets the click listener and the badge is looked up inside it.
        menu.findItem(R.id.nav_search).isVisible = false
        val menuItem: MenuItem = menu.findItem(R.id.nav_shoppingcart)
        val rootView: FrameLayout? = menuItem.actionView as FrameLayout?
        if (rootView != null) {
            rootView.findViewById<Button>(R.id.button_bell)?.setOnClickListener {
                // Opens the cart with no payment method preselected, unlike the delayed path in
                // addToShoppingCart.
                val cartIntent = Intent(this, ShoppingCartActivity::class.java)
                cartIntent.putExtra("paymentMethodSelected", false)
                cartIntent.putExtra("paymentMethodId", 0)
                startActivityForResult(cartIntent, REQUEST_SHOPPING_CART)
            }
            badge = rootView.findViewById(R.id.badge_notification_1)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every returning screen, whatever its request code or result, triggers a badge refresh.
        shoppingCartCount()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            setResult(RESULT_OK, Intent())
            super.onBackPressed()
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun getBottomBlocks() {
        // Called at the end of a successful stock load; with an active session both lists load one
        // after the other in one coroutine, otherwise both containers are hidden.
        if (session.getIsActive()) {
            GlobalScope.launch(Dispatchers.Main) {
                getRecentlyViewProducts()
                getRecommendedProducts()
            }
        } else {
            val llBottomView: LinearLayout? = findViewById(R.id.llRecentlyViewProductsContainer)
            llBottomView?.visibility = View.GONE
            val llRecommendedProductsContainer: LinearLayout? = findViewById(R.id.llRecommendedProductsContainer)
            llRecommendedProductsContainer?.visibility = View.GONE
        }
    }
}
