/*
 * Shows one product's detail screen. It reads the product code from the launching intent, then
 * fetches the product, its reviews, its sizes with per-branch stock and its sibling colour
 * variants, and for an active session also the recently viewed and recommended lists. Each suspend
 * call runs in a main-dispatcher coroutine and fills its views when it returns. Mutable fields
 * such as productCode, itemSize, selectedArticle, itemQuantity, sizes, stock and productResponse
 * carry state between that fetch chain and the click handlers. Choosing a colour or a related
 * product resets part of that state and reruns the chain. A chosen size label is mapped back to
 * its raw size, which then feeds the stock screen, the delivery lookup, quick purchase and the
 * cart request.
 */
package com.ixtetec.Activities.Products

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.ixtetec.Activities.Shopping.ReDesign.ShoppingBagActivity
import com.ixtetec.Adapters.ReDesign.FeaturesAdapter
import com.ixtetec.Adapters.ReDesign.ProductColorsAdapter
import com.ixtetec.Adapters.ReDesign.ReviewsAdapter
import com.ixtetec.Adapters.ReDesign.TagsAdapter
import com.ixtetec.AdaptersNew.ProductsAdapter
import com.ixtetec.AdaptersNew.SizesAdapter
import com.ixtetec.Clases.ReDesign.Features
import com.ixtetec.Clases.ReDesign.Reviews
import com.caldatra.R
import com.caldatra.Activities.Checkout.QuickShoppingActivity
import com.caldatra.Activities.OnBoarding.LoginActivity
import com.caldatra.Adapters.PicturesItemsAdapter
import com.caldatra.Adapters.SlideImagesAdapter
import com.caldatra.Clases.ItemsCategories
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Interfaces.OnGeneralItemClick
import com.caldatra.Interfaces.OnItemsCategoriesClick
import com.caldatra.Interfaces.OnSizesFilterClick
import com.caldatra.Network.AddRecentlyProductParams
import com.caldatra.Network.AddRecentlyProductRequest
import com.caldatra.Network.AdminServices
import com.caldatra.Network.CategoryItemResponse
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
import com.caldatra.Network.SizesFilter
import com.caldatra.Network.StockRequest
import com.caldatra.Network.StockResponse
import com.caldatra.Network.TagsResponse
import com.caldatra.Network.WithStock
import com.caldatra.Utils.InstanceConfig
import com.caldatra.Utils.Session
import com.caldatra.Utils.Utilities
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import java.math.RoundingMode
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import retrofit2.HttpException

/**
 * Acts as the click listener for its own adapters and receives product, position-with-option and
 * size callbacks through the three interfaces. Nearly all work happens on the main thread inside
 * GlobalScope coroutines, so the fields below are read and written from one thread, except inside
 * setOrientation's worker thread.
 */
class ProductDetailActivity : AppCompatActivity(), OnItemsCategoriesClick, OnGeneralItemClick, OnSizesFilterClick {

    private val session: Session = Session()
    private val instanceConfig = InstanceConfig()
    private var mFirebaseAnalytics = AppFirebaseAnalytics()
    /**
     * Replaced on every cart fetch and only used to decide whether the badges are visible.
     */
    private var itemsCart: MutableList<ProductsCart> = mutableListOf()
    /**
     * Stays null until onCreateOptionsMenu finds the cart action view, which is why every write to
     * it uses a safe call.
     */
    private var badge: TextView? = null

    /**
     * Request codes for startActivityForResult; onActivityResult reacts only to the
     * login-for-review and add-review codes.
     */
    private val REQUEST_SHOPPING_CART = 107
    private val REQUEST_FAST_SHOPPING = 108
    private val REQUEST_ADD_REVIEW = 109
    private val REQUEST_LOGIN_REVIEW = 110

    /**
     * These lateinit values are filled by getProduct from a single response; showItem and
     * showBottomSheetDialog read them, so both must only run after a successful getProduct.
     */
    private lateinit var productCode: String
    private lateinit var itemName: String
    private lateinit var itemDescription: String
    /**
     * Holds the sale price (price minus savingPrice) as a string, while itemRealPrice keeps the
     * undiscounted price.
     */
    private lateinit var itemPrice: String
    private lateinit var itemRealPrice: String
    private lateinit var itemDiscount: String
    private lateinit var itemAmount: String
    private lateinit var itemCreditPrice: String
    private lateinit var itemBrand: String
    private var itemNumberPayments: Int = 0
    /**
     * Set by getBitMapProduct; it is left null when the download fails.
     */
    var bitmapProduct: Bitmap? = null

    /**
     * Raised when another product is opened from a product list; addRecentlyView lowers it and
     * reloads the bottom blocks once.
     */
    var changeProduct: Boolean = false
    /**
     * Copied from uniqueProduct. When true, getProductSizes auto-selects the first size and hides
     * the size picker.
     */
    private var isDepartamental: Boolean = false
    private var percentDiscount: Double = 0.0
    private var itemWithStock: WithStock?= null

    /**
     * Thumbnail strip whose selection is kept in step with the pager in showItem and
     * onGeneralItemClick.
     */
    private val mAdapter: PicturesItemsAdapter = PicturesItemsAdapter()
    private val imagesAdapter: SlideImagesAdapter = SlideImagesAdapter()

    private var similarProductsList : MutableList<ItemsCategories> = mutableListOf()
    private val similarProductsAdapter : ProductsAdapter = ProductsAdapter()

    /**
     * Colour variants. The adapter's image list and itemsPresentationList are built from the same
     * filtered response, so an adapter position indexes both.
     */
    private val otherPresentationAdapter: ProductColorsAdapter = ProductColorsAdapter()
    private var itemsPresentationList : MutableList<ItemsCategories> = mutableListOf()

    /**
     * Moved by the plus and minus buttons within 1 to min(quantityAvailable, 10), and reset to 1
     * whenever a size is tapped.
     */
    private var itemQuantity : Int = 1
    /**
     * Article of the chosen size, sent with the cart and quick-purchase requests.
     */
    private var selectedArticle : String = ""
    private var productMainImage : String = ""
    /**
     * Raw size value, never the display label once a size is chosen. An empty string means no size
     * has been picked, and that blocks cart add and quick purchase.
     */
    private var itemSize: String = ""
    /**
     * Photo names for the pager and thumbnails. getProduct only appends to it, so callers clear it
     * before loading another product.
     */
    private var imagesItem: MutableList<String> = mutableListOf()
    /**
     * Article of the last stock row whose normalized size matched the tapped size.
     */
    private var article: String = ""

    /**
     * One row per branch and size, rebuilt by getProductSizes and passed to StockActivity as JSON.
     */
    private var stock : MutableList<StockResponse> = mutableListOf()
    private var available : Int = 0
    /**
     * Upper limit for the plus button. It starts at 1, so the quantity cannot grow until a size
     * with stock sets it.
     */
    var quantityAvailable : Int = 1

    private var recentlyProductsList : MutableList<ItemsCategories> = mutableListOf()
    private val productsAdapter: ProductsAdapter = ProductsAdapter()

    private var recommendedProductsList : MutableList<ItemsCategories> = mutableListOf()
    private val recommendedProductsAdapter: ProductsAdapter = ProductsAdapter()

    /**
     * One entry per distinct size with the counts of all branches summed. After getProductSizes,
     * the values may be measurement labels instead of raw sizes.
     */
    private var sizes: MutableList<SizesFilter> = mutableListOf()
    private val sizesAdapter: SizesAdapter = SizesAdapter()

    var reviewsList: MutableList<Reviews> = mutableListOf()
    private val reviewsAdapter: ReviewsAdapter = ReviewsAdapter()

    /**
     * Cleared at the start of getProduct and refilled by showItem with brand, attributes and
     * detail features.
     */
    var featuresList: MutableList<Features> = mutableListOf()
    var tagsList: MutableList<TagsResponse> = mutableListOf()

    private val featuresAdapter: FeaturesAdapter = FeaturesAdapter()

    /**
     * Set by getProduct. Any handler that reads it needs a completed fetch first, because reading
     * a lateinit before assignment throws.
     */
    lateinit var productResponse: CategoryItemResponse

    private lateinit var retrofitClient: AdminServices

    /**
     * The order matters: session must be initialised before setToolbar reads the zip and
     * municipality, instanceConfig before its metadata is checked, and the service must be built
     * before any fetch starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_detail)
        session.init(this)
        setToolbar()
        instanceConfig.init(this)
        mFirebaseAnalytics.init(this, session.getAnalyticsId(), "Product_productDetail")
        retrofitClient = RetrofitClient.buildService(
            AdminServices::class.java,
            this
        )

        // A missing extra leaves an empty code, which is then used as is in the product filter.
        productCode = intent.extras?.getString("itemSKU") ?: ""

        // Either branch ends in initProductDetail exactly once. setMetadata first stores freshly
        // built metadata and then calls it itself.
        if(instanceConfig.metadata.isEmpty()) {
            setMetadata()
        }else{
            initProductDetail()
        }
        // These calls only launch coroutines or set listeners, so they run before any product data
        // has arrived.
        init()
        configControls()
        getBottomBlocks()
        shoppingCartCount()
    }

    /**
     * Recently viewed and recommended products load one after the other in a single coroutine.
     * Each catches its own errors, so the second runs even if the first fails. Without an active
     * session both sections are hidden.
     */
    private fun getBottomBlocks() {
        if (session.getIsActive()) {

            GlobalScope.launch(Dispatchers.Main) {
                getRecentlyViewProducts()
                getRecommendedProducts()
            }

        } else {
            findViewById<LinearLayout>(R.id.llRecentlyViewProductsContainer)?.visibility = View.GONE
            findViewById<LinearLayout>(R.id.llRecommendedProductsContainer)?.visibility = View.GONE
        }
    }

    /**
     * The cart entry uses a custom action view, so its button needs its own listener, and the
     * badge reference is captured here for getInfoCart.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.shopping_menu, menu)

        menu.findItem(R.id.nav_search).setVisible(false)

        val menuItem = menu.findItem(R.id.nav_shoppingcart)

        val actionView = menuItem.actionView as FrameLayout?

        if(actionView!=null) {
            // Opens the bag without a preselected payment method, the same as the bottom sheet's
            // cart button.
            val button = actionView.findViewById<View>(R.id.button_bell) as Button
            button.setOnClickListener {
                val intent = Intent(this, ShoppingBagActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtra("paymentMethodSelected", false)
                intent.putExtra("paymentMethodId", 0)
                startActivityForResult(intent, REQUEST_SHOPPING_CART)
            }


            badge = actionView.findViewById<TextView>(R.id.badge)
        }
        return super.onCreateOptionsMenu(menu)
    }

    private fun configControls(){

        // Each control below reads the shared fields at tap time, not when the listener is
        // registered.
        findViewById<TextView>(R.id.tvShareProduct).setOnClickListener {
            shareProduct()
        }

        findViewById<View>(R.id.main_address).setOnClickListener {
            dialogLocation()
        }

        // Passing null means the cart add never redirects to the bag with a payment method.
        findViewById<ImageView>(R.id.btnAddShoppingCart)?.setOnClickListener {
            GlobalScope.launch(Dispatchers.Main) {
                addToShoppingCart(null)
            }
        }

        // Builds a chat deep link whose text holds the product's public URL. Any exception,
        // including an unset productResponse or no app to handle the link, falls into the catch
        // and shows a toast.
        findViewById<TextView>(R.id.atentionRequest).setOnClickListener {

            try {
                val mCurrentUrl = getString(R.string.baseURLInstance)
                val textMessage = "Hola, necesito información de este producto: ${mCurrentUrl + productResponse.url}"
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse("http://api.whatsapp.com/send?phone=5215550100000&text=$textMessage")
                }
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this, "No hemos podido iniciar la conversación", Toast.LENGTH_LONG)
                    .show()
            }

        }

        // Opens the per-branch stock screen. If the user has not picked a size, one is chosen only
        // for this launch and then cleared, so it never counts as a selection for the cart.
        findViewById<TextView>(R.id.btnShowLocations)?.setOnClickListener {

            var isChange = false

            // Prefers the first size with stock. For example, with sizes [("5", 0), ("6", 3)],
            // itemSize starts as "5" and is then replaced by "6". If no size has stock, the first
            // one stays.
            if (itemSize.isEmpty() && sizes.size>0){
                itemSize = sizes[0].value
                if (sizes[0].count == 0){
                    var currentAvailable = false
                    sizes.forEach {
                        if (!currentAvailable){
                            if (it.count>0){
                                itemSize = it.value
                                currentAvailable = true
                            }
                        }
                    }
                }
                // sizes hold the display labels; the label is mapped back to its size as
                // onSizesFilterClick does.
                val label = productResponse.measurements.indexOf(itemSize)
                // With measurements ["CH", "M"] and sizes ["1", "2"], the label "M" has index 1
                // and becomes "2". A label not found gives -1 and is left unchanged.
                if (label >= 0 && productResponse.measurements[0].isNotEmpty()) itemSize = productResponse.sizes!![label]
                isChange = true
            }

            // Sends the first photo's name, or an empty string when the product has no photos.
            productMainImage = if( productResponse.photos.isNullOrEmpty()){
                ""
            }else{
                productResponse.photos!![0].description
            }

            val intent = Intent(this, StockActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("stock", Gson().toJson(stock))
            intent.putExtra("sizes", Gson().toJson(productResponse.sizes))
            intent.putExtra("measurements", Gson().toJson(productResponse.measurements))
            intent.putExtra("selectedSize", itemSize)
            intent.putExtra("productId", productCode)
            intent.putExtra("itemDescription", productResponse.name)
            intent.putExtra("productImage", productMainImage)
            startActivity(intent)

            // Clears only the temporary size picked above. A size the user chose before is kept.
            if (isChange){
                itemSize = ""
            }

        }

        // Quick purchase needs a login token and a chosen size, checked in that order, and shows a
        // snackbar for the first one missing.
        findViewById<Button>(R.id.btnGoToPayment)?.setOnClickListener {
            if (session.getToken().isEmpty()) {
                Snackbar.make(
                    findViewById(android.R.id.content),
                    getString(R.string.logoutValidation),
                    Snackbar.LENGTH_LONG
                ).show()
            } else {
                if (itemSize.isEmpty()) {
                    Snackbar.make(
                        findViewById(android.R.id.content),
                        getString(R.string.emptySizeValidation),
                        Snackbar.LENGTH_LONG
                    ).show()

                } else {
                    val intent = Intent(this, QuickShoppingActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.putExtra("itemSKU", productCode)
                    intent.putExtra("itemName", itemName)
                    intent.putExtra("selectedArticle", selectedArticle)
                    // itemSize holds the raw size at this point, so for example "25.5" is sent as
                    // 25.5f.
                    intent.putExtra("itemSize", itemSize.toFloat())
                    // The quantity is read back from the displayed text, which the plus and minus
                    // buttons keep equal to itemQuantity.
                    intent.putExtra("itemQuantity", findViewById<TextView>(R.id.tvQuantity).text.toString().trim().toInt())
                    intent.putExtra("isLocal", false)
                    intent.putExtra("productRestricted", productResponse.restricted)
                    intent.putExtra("clickcollect", false)
                    startActivityForResult(intent, REQUEST_FAST_SHOPPING)
                }
            }
        }

        // Two limits apply: the stock of the chosen size and a cap of 10. With 3 units available
        // the value goes 1, 2, 3 and then stops; with 15 available it stops at 10.
        findViewById<ImageView>(R.id.btnAddQuantity)?.setOnClickListener {

            if (itemQuantity < quantityAvailable ) {
                if (itemQuantity < 10) {
                    itemQuantity++
                    findViewById<TextView>(R.id.tvQuantity).text = "$itemQuantity"
                }
            }

        }

        findViewById<ImageView>(R.id.btnQuitQuantity)?.setOnClickListener {
            if (itemQuantity > 1) {
                itemQuantity--
                findViewById<TextView>(R.id.tvQuantity).text = "$itemQuantity"
            }
        }

        // Without an active session, login is opened with the review request code, and
        // onActivityResult then opens the review form on RESULT_OK.
        findViewById<Button>(R.id.btnAddReview)?.setOnClickListener {
            if (session.getIsActive()) {
                openReviewPost()
            } else {
                val intent = Intent(this, LoginActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivityForResult(intent, REQUEST_LOGIN_REVIEW)
            }
        }
    }

    /**
     * Passes the code, first photo name and product name to the review form. The add-review
     * request code later produces the confirmation snackbar.
     */
    fun openReviewPost() {

        productMainImage = if( productResponse.photos.isNullOrEmpty()){
            ""
        }else{
            productResponse.photos!![0].description
        }

        val intent = Intent(this, AddReviewActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("productCode", productCode)
        intent.putExtra("productImage", productMainImage)
        intent.putExtra("productName", productResponse.name)
        startActivityForResult(intent, REQUEST_ADD_REVIEW)
    }

    /**
     * Glide's submit().get() blocks the calling thread until the bitmap is decoded. Any failure is
     * caught and leaves bitmapProduct null.
     */
    fun getBitMapProduct(url: String) {
        try {
            val futureTarget = Glide.with(this)
                .asBitmap()
                .load(url)
                .submit()

            bitmapProduct = futureTarget.get()
        } catch (e: Exception) {
            bitmapProduct = null
            e.printStackTrace()
        }
    }

    /**
     * Shares a plain-text message with the product URL through the system chooser. Errors are
     * printed and otherwise ignored.
     */
    private fun shareProduct(){
        try {
            val mCurrentUrl = this.getString(R.string.baseURLInstance)
            val message = "Mira este impresionante producto ${mCurrentUrl + productResponse.url}"
            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, message)
                type = "text/plain"
            }
            startActivity(Intent.createChooser(shareIntent, null))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Stores ip, install uuid and device id as JSON metadata in instanceConfig, using an empty
     * device id when none is returned, and then starts loading the product.
     */
    private fun setMetadata() {

        val ip =Utilities().getIp(this@ProductDetailActivity)
        val uuId = instanceConfig.uuid
        val deviceId = Utilities().getDeviceId(this@ProductDetailActivity) ?: ""

        instanceConfig.metadata = Gson().toJson(Metadata(ip, uuId, deviceId))

        initProductDetail()

    }

    /**
     * Reviews are fetched only after getProduct returns, whether it succeeded or failed, because
     * both run in one coroutine.
     */
    private fun initProductDetail(){
        GlobalScope.launch(Dispatchers.Main) {
            getProduct(productCode, false)
            getProductReviews(productCode)
        }
    }

    /**
     * Records the view for an active session and scrolls to the top. It is also called after
     * switching product, so the new product is shown from its start.
     */
    fun init(){

        if (session.getIsActive()) {

            GlobalScope.launch(Dispatchers.Main) {
                addRecentlyView(productCode)
            }

        }else{
            findViewById<LinearLayout>(R.id.llRecentlyViewProductsContainer)?.visibility = View.GONE
        }

        findViewById<NestedScrollView>(R.id.containerView)?.scrollTo(0, 0)

    }

    /**
     * The delivery label shows the stored municipality followed by the zip in parentheses. With no
     * stored zip, the address row is hidden, so dialogLocation cannot be opened from it.
     */
    private fun setToolbar(){
        val toolbar: Toolbar = findViewById(R.id.main_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        supportActionBar?.title = ""

        val deliveryInfo = "${session.getMunicipalityName()} (${session.getZipCode()})"
        findViewById<TextView>(R.id.deliveryCity)?.text = deliveryInfo

        val zipCode = session.getZipCode()
        if (zipCode.isNullOrEmpty()) {
            findViewById<View>(R.id.main_address)?.visibility = View.GONE
        }
    }

    /**
     * Fills both rating bars and both count labels from one response, then hands the raw comments
     * to the list adapter.
     */
    private suspend fun getProductReviews(productCode: String) {

        try {

            val response = retrofitClient.getProductReviews(productCode).await()

            val endpoint = ""

            findViewById<RatingBar>(R.id.rbProduct)?.rating = response.rating
            findViewById<RatingBar>(R.id.ratingBarReviews)?.rating = response.rating
            findViewById<TextView>(R.id.tvReviewsCount)?.text = "${response.comments.size} Opiniones"
            findViewById<TextView>(R.id.tvReviewsCountContainer)?.text = "${response.comments.size} Opiniones"

            // One decimal, rounded half up: a rating of 4.25 becomes "4.3". Ratings of zero or
            // less show "0".
            if(response.rating > 0f){
                val df = DecimalFormat("#.0")
                df.roundingMode = RoundingMode.HALF_UP
                val rating = df.format(response.rating)
                findViewById<TextView>(R.id.tvProductRating)?.text = rating
            }else{
                findViewById<TextView>(R.id.tvProductRating)?.text = "0"
            }


            // Builds Reviews entries, but the adapter below is given response.comments directly.
            response.comments.forEach {

                reviewsList.add(
                    Reviews(
                        it.user,
                        it.rating,
                        it.title,
                        it.message,
                        endpoint
                    )
                )
            }

            // With fewer than two comments there is nothing more to see, so the "see all" link is
            // hidden.
            if (response.comments.size < 2 ){
                findViewById<TextView>(R.id.tvSeeAllReviews).visibility =  View.GONE
            }

            reviewsAdapter.ReviewsAdapter(response.comments)
            findViewById<RecyclerView>(R.id.rvReviews)?.setHasFixedSize(true)
            findViewById<RecyclerView>(R.id.rvReviews)?.layoutManager = LinearLayoutManager(this)
            findViewById<RecyclerView>(R.id.rvReviews)?.adapter = reviewsAdapter
            findViewById<RecyclerView>(R.id.rvReviews).visibility = View.VISIBLE


        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Central loader. It fetches the product, then its colour variants and sizes, fills the
     * lateinit fields and calls showItem. A failure at any step after the spinner appears hides
     * the spinner and leaves the previous content in place.
     */
    private suspend fun getProduct(code: String, changeColor : Boolean){

        try {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressBar)?.bringToFront()
            featuresList.clear()
            // The trimmed code is stored, so every later request (sizes, cart, locations) uses the
            // same value.
            productCode = code.trim()

            // Raw JSON where/include filter: matches the code and asks for the brand and detail
            // relations.
            val filter = "{\"where\":{\"code\":\"$productCode\"},\"include\":[\"brand\",\"detail\"]}"

            val response = retrofitClient.getItemDetail(filter).await()

            productResponse = response

            mFirebaseAnalytics.eventProductDetail(this@ProductDetailActivity, productResponse)

            // Photo sizing runs on a plain thread because setOrientation blocks on every download.
            // It posts its layout changes back to the UI thread.
            val isNull = productResponse.photos.isNullOrEmpty()

            if (!isNull) {
                val thread = Thread {
                    try {
                        setOrientation(productResponse.photos!!)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                thread.start()
            }

            if (productResponse.restricted){
                findViewById<Button>(R.id.btnGoToPayment).text = "Comprar ahora con CrediVale ®"
            }

            // The points box shows only when bluePoints exists and its status is true. Otherwise
            // it is hidden.
            if(productResponse.bluePoints == null){
                findViewById<LinearLayout>(R.id.containerBluePoints)?.visibility = View.GONE
            }else{
                if(productResponse.bluePoints!!.status){
                    findViewById<LinearLayout>(R.id.containerBluePoints)?.visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvBluePoints)?.text = "Gana ${productResponse.bluePoints!!.win!!}  puntos en tu monedero azul con tu compra"
                }else{
                    findViewById<LinearLayout>(R.id.containerBluePoints)?.visibility = View.GONE
                }
            }

            // Must be set before getProductSizes, which reads it to auto-select a size and hide
            // the picker.
            isDepartamental = response.uniqueProduct

            // getOtherColors and getProductSizes are awaited one after the other, so prices and
            // description appear only after both requests finish.
            if (!changeColor) {
                getOtherColors(
                    response.modelCode,
                    response.brandCode.toString(),
                    response.sublineCode.toString()
                )
            }

            getProductSizes(productCode)

            itemDescription = response.description
            itemName = response.name
            itemBrand = response.brand!!.name
            // For example, price 1000.0 and savingPrice 250.0 give itemPrice "750.0", while
            // itemRealPrice stays "1000.0".
            itemPrice = (response.price - response.savingPrice).toString()
            itemRealPrice = response.price.toString()
            itemDiscount = response.percentagePrice.toString()
            // Per-payment credit amount: creditPrice 1200.0 over 12 payments gives "100.0".
            itemAmount = (response.creditPrice / response.partiality).toString()
            itemCreditPrice = response.creditPrice.toString()
            itemNumberPayments = response.partiality

            // A null stock throws here and goes to the catch, so showItem does not run for that
            // response.
            itemWithStock = WithStock(response.stock!!.status, response.stock!!.deliveryDays)

            percentDiscount = response.percentagePrice

            if(response.photos != null) {

                response.photos!!.forEach {
                    imagesItem.add(it.description)
                }
            }

            if(!response.photos.isNullOrEmpty()) {
                // Downloads the first photo as a bitmap, using the full-size pictures base URL.
                getBitMapProduct(getString(R.string.picturesBaseUrl) + productResponse.photos!![0].description )
            }

            mAdapter.PicturesItemsAdapter(imagesItem, this@ProductDetailActivity, true)
            findViewById<RecyclerView>(R.id.rvItemPictures)?.setHasFixedSize(true)
            findViewById<RecyclerView>(R.id.rvItemPictures)?.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
            findViewById<RecyclerView>(R.id.rvItemPictures)?.adapter = mAdapter

            // Runs after every field above is set, because showItem reads all of them.
            showItem()

            val btnAddShoppingCart = findViewById<ImageView>(R.id.btnAddShoppingCart)

            // Restricted products cannot be added to the cart from here; only the buy button
            // remains.
            if(response.restricted){
                btnAddShoppingCart?.visibility = View.GONE
            }else{
                btnAddShoppingCart?.visibility = View.VISIBLE
            }


        } catch (e: Exception) {
            e.printStackTrace()
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        }

    }

    /**
     * Downloads every photo on the worker thread. Each portrait photo resizes the pager, so the
     * last portrait one decides the final size. The first exception ends the whole loop.
     */
    private fun setOrientation(list: List<ItemPhotos>) {

        try {
            list.forEach {
                val url = getString(R.string.picturesBaseUrl) + it.description
                val futureTarget = Glide.with(applicationContext)
                    .asBitmap()
                    .load(url)
                    .submit()
                val bitmap = futureTarget.get()
                // Only portrait pictures resize the pager
                if (bitmap.height <= bitmap.width) {
                    return@forEach
                }

                // For example, an 800 × 1200 picture sets the pager to 1050 wide and 1600 high.
                var newHeight = bitmap.height + 400
                var newWidth = bitmap.width + 250
                // Layout params may only be changed on the UI thread, hence the post from the
                // worker.
                runOnUiThread {
                    findViewById<ViewPager>(R.id.mPager)?.layoutParams?.height = newHeight
                    findViewById<ViewPager>(R.id.mPager)?.layoutParams?.width = newWidth
                    findViewById<ViewPager>(R.id.mPager)?.requestLayout()
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * When changeProduct is set, it is cleared and the bottom blocks are reloaded, on success and
     * on failure alike. The view is then posted to the recently viewed list.
     */
    private suspend fun addRecentlyView(itemSKU: String){

        try {
            if (changeProduct){
                changeProduct = false
                getBottomBlocks()
            }

            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressBar)?.bringToFront()
            retrofitClient.addRecentlyViewProduct(AddRecentlyProductRequest(AddRecentlyProductParams(itemSKU))).await()
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE

        } catch (e: Exception) {
            if (changeProduct){
                changeProduct = false
                getBottomBlocks()
            }
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            e.printStackTrace()
        }

    }

    /**
     * Up to 8 products with the same gender, brand and subline whose code is not like the given
     * code. The section is hidden when none come back.
     */
    private suspend fun getSimilarProducts( itemSKU: String? , genderCode: String?, brandCode: String?, sublineId: String?){

        try {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressBar)?.bringToFront()
            // The gender, brand and subline values go in without quotes, so they appear as JSON
            // numbers, or as null when the argument is null.
            val filter = "{\"where\":{\"and\":[{\"genderCode\":$genderCode},{\"brandCode\":$brandCode},{\"sublineCode\":$sublineId},{\"code\":{\"nlike\":\"$itemSKU\"}}]},\"limit\":8,\"include\":[\"brand\", \"gender\"]}"
            val response = retrofitClient.getBasicProducts(filter).await()

            similarProductsList = Utilities().categoryItemToItemCategories(response, this@ProductDetailActivity)

            if (similarProductsList.isNotEmpty()){

                findViewById<LinearLayout>(R.id.llSimilarProducts)?.visibility = View.VISIBLE

                similarProductsAdapter.ProductsAdapter(similarProductsList, this@ProductDetailActivity, false, true, "MOSAICO", "", true)

                findViewById<RecyclerView>(R.id.rvProducts)?.setHasFixedSize(true)
                findViewById<RecyclerView>(R.id.rvProducts)?.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
                findViewById<RecyclerView>(R.id.rvProducts)?.adapter = similarProductsAdapter

            } else{

                findViewById<LinearLayout>(R.id.llSimilarProducts)?.visibility = View.GONE

            }


        } catch (e: Exception) {
            e.printStackTrace()
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        }
    }

    /**
     * Loads every product sharing this model, brand and subline, and shows a colour strip with the
     * current product preselected when more than one has photos.
     */
    private suspend fun getOtherColors(modelCode: String?, brandCode: String?, subLineId: String?){
        try {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressBar)?.bringToFront()

            val filter = "{\"where\":{\"modelCode\":\"$modelCode\",\"brandCode\":$brandCode,\"sublineCode\":$subLineId},\"include\":[\"color\",\"brand\"]}"

            val response = retrofitClient.getBasicProducts(filter).await()
            val imagesPath = getString(R.string.picturesThumbsUrl)

            val images: MutableList<String> = mutableListOf()
            var position = 0

            // Dropping photo-less entries before building both lists keeps the images and
            // itemsPresentationList aligned by index.
            response.removeAll { it.photos.isNullOrEmpty() }

            if(response.size>1) {

                findViewById<LinearLayout>(R.id.containerColors)?.visibility = View.VISIBLE

                itemsPresentationList = Utilities().categoryItemToItemCategories(response, this@ProductDetailActivity)

                response.forEachIndexed { i, it ->
                    val image = it.photos!![0].description
                    images.add(imagesPath + image)

                    // Position stays 0 if the current code is not among the variants. For example,
                    // with three variants where the current one is second, position is 1.
                    if (productCode == it.code) {
                        position = i
                    }
                }

                otherPresentationAdapter.ProductColorsAdapter(images, this@ProductDetailActivity)

                findViewById<RecyclerView>(R.id.rvProductsColors)?.setHasFixedSize(true)
                findViewById<RecyclerView>(R.id.rvProductsColors)?.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
                findViewById<RecyclerView>(R.id.rvProductsColors)?.adapter = otherPresentationAdapter

                otherPresentationAdapter.changeSelected(position)
            } else{
                findViewById<LinearLayout>(R.id.containerColors)?.visibility = View.GONE
            }


        } catch (e: Exception) {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            e.printStackTrace()
            findViewById<LinearLayout>(R.id.containerColors)?.visibility = View.GONE
        }
    }

    /**
     * Opens another product from a product list. It resets the size, photos and similar list, and
     * hides the delivery and availability views that belonged to the old size. The option argument
     * is not used.
     */
    override fun onItemsCategoriesClick(itemsCategories: ItemsCategories, option: Int) {
        itemSize = ""
        imagesItem.clear()
        similarProductsList.clear()
        productCode = itemsCategories.itemSKU
        itemSize = ""
        findViewById<LinearLayout>(R.id.containerDeliveryInfo)?.visibility = View.GONE
        findViewById<TextView>(R.id.tvAvailableQuantity)?.visibility = View.GONE

        initProductDetail()

        // Set before init so that the addRecentlyView launched there sees it and reloads the
        // bottom blocks.
        changeProduct = true

        init()
    }

    /**
     * Adds the selected size and quantity to the cart. Nothing is sent when no size is chosen.
     * When the server reports success, the badge is refreshed and the confirmation sheet is shown.
     * Any exception shows the transaction error snackbar.
     */
    suspend fun addToShoppingCart(paymentMethod: Int?){

        try {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressBar)?.bringToFront()

            if (itemSize.isEmpty()){
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.emptySizeValidation), Snackbar.LENGTH_LONG).show()

                findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                return
            }
            // Carries the product code, the article of the chosen size, the raw size as a float
            // and the current quantity.
            val request = NewItemCartRequest(
                productCode, selectedArticle, itemSize.toFloat(), itemQuantity
            )

            val response = retrofitClient.addToShoppingCart(DataNewItemCart(request)).await()
            // When added is false, nothing is shown apart from the spinner disappearing.
            if (response.added) {
                mFirebaseAnalytics.eventShoppingCart(this, request, productResponse)
                String.format(Locale.ROOT, getString(R.string.itemAddedShopingCart),
                    "" + productCode
                )

                shoppingCartCount()
                showBottomSheetDialog()

                // With a payment method, the bag opens 3 seconds later with that method
                // preselected, while the confirmation sheet is already visible.
                if(paymentMethod!=null){
                    if (itemSize.isNotEmpty()) {
                        Handler().postDelayed({
                            val intent = Intent(this, ShoppingBagActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            intent.putExtra("paymentMethodSelected", true)
                            intent.putExtra("paymentMethodId", paymentMethod)
                            startActivityForResult(intent, REQUEST_SHOPPING_CART)
                        }, 3000)
                    }
                }

            }
        } catch (e: Exception) {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.transactionError), Snackbar.LENGTH_LONG).show()
            return
        }

        findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
    }

    /**
     * Fire-and-forget refresh of both cart badges.
     */
    private fun shoppingCartCount(){
        GlobalScope.launch(Dispatchers.Main) {
            getInfoCart()
        }
    }

    /**
     * Replaces itemsCart with the server's product list and shows totalProducts on both the menu
     * badge and the layout badge. An empty cart hides both. On failure the badges keep their
     * previous state.
     */
    @SuppressLint("SetTextI18n")
    private suspend fun getInfoCart(){

        try {

            itemsCart.clear()
            var response = retrofitClient.getShoppingCart().await()
            if(response !=null) {
                itemsCart = response.products as MutableList<ProductsCart>

                if(itemsCart.isNullOrEmpty()){
                    badge?.visibility = View.GONE
                    findViewById<TextView>(R.id.badge_textView)?.visibility = View.GONE
                }else{
                    badge?.visibility = View.VISIBLE
                    findViewById<TextView>(R.id.badge_textView)?.visibility = View.VISIBLE
                    badge?.text = response.totalProducts!!.trim()
                    findViewById<TextView>(R.id.badge_textView)?.text = response.totalProducts!!.trim()
                }
            }else{
                badge?.visibility = View.GONE}

        } catch (e: Exception) {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            e.printStackTrace()
        }

    }

    /**
     * Binds the fetched product to the screen: pager and thumbnails, name and code, discount,
     * three prices, credit line, features, optional detail overrides and tags. It finally reveals
     * the containers and hides the spinner.
     */
    @SuppressLint("SetTextI18n")
    private fun showItem(){

        imagesAdapter.SlideImagesAdapter(this@ProductDetailActivity, imagesItem, false, false)
        findViewById<ViewPager>(R.id.mPager)?.adapter = imagesAdapter
        // Swiping the pager moves the thumbnail selection. onGeneralItemClick does the reverse for
        // thumbnail taps.
        findViewById<ViewPager>(R.id.mPager)?.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(pos: Int, arg1: Float, arg2: Int) {}
            override fun onPageSelected(position: Int) {
                mAdapter.changeSelected(position)
            }
            override fun onPageScrollStateChanged(pos: Int) {}
        })

        if (itemDescription.isEmpty()){

            findViewById<LinearLayout>(R.id.containerDescription)?.visibility = View.GONE

        }else{

            findViewById<LinearLayout>(R.id.containerDescription)?.visibility = View.VISIBLE

            val tvDescription = findViewById<TextView>(R.id.tvProductDescription)

            tvDescription.text = itemDescription
        }

        findViewById<TextView>(R.id.tvProductName)?.text = itemName
        findViewById<TextView>(R.id.tvProductCode)?.text = "Código: ${productCode}"

        supportActionBar?.title = itemName!!

        // The discount is split on the dot: "15.0" shows "15% de descuento", and "12.5" is shown
        // in full as "12.5% de descuento".
        val discountModel = itemDiscount.split(".")

        if (discountModel.size>1){

            if (discountModel[1] == "0" || discountModel[1] == "0.00"  || discountModel[1] == "0.0" ){
                findViewById<TextView>(R.id.tvProductDiscount)?.text = "${discountModel[0]}% de descuento"
            }else{
                findViewById<TextView>(R.id.tvProductDiscount)?.text = "$itemDiscount% de descuento"
            }
        }


        // Drops the decimals when the part after the first dot is "00", so a formatted "750.00"
        // shows as "750". Other values are shown as formatted. The real and credit prices below
        // follow the same rule.
        val productPrice = Utilities().numberFormat(itemPrice.toFloat()).split(".")
        if (productPrice.size>1){
            if(productPrice[1] == "00"){
                findViewById<TextView>(R.id.tvProductPrice)?.text = productPrice[0]
            }else{
                findViewById<TextView>(R.id.tvProductPrice)?.text = Utilities().numberFormat(itemPrice.toFloat())
            }
        }else{
            findViewById<TextView>(R.id.tvProductPrice)?.text = Utilities().numberFormat(itemPrice.toFloat())
        }

        val productRealPrice = Utilities().numberFormat(itemRealPrice.toFloat()).split(".")
        if (productRealPrice.size>1){
            if(productRealPrice[1] == "00"){
                findViewById<TextView>(R.id.tvProductRealPrice)?.text = productRealPrice[0]
            }else{
                findViewById<TextView>(R.id.tvProductRealPrice)?.text = Utilities().numberFormat(itemRealPrice.toFloat())
            }
        }else{
            findViewById<TextView>(R.id.tvProductRealPrice)?.text = Utilities().numberFormat(itemRealPrice.toFloat())
        }

        val productCreditPrice = Utilities().numberFormat(itemCreditPrice.toFloat()).split(".")
        var finalPrice = ""
        if (productCreditPrice.size>1){
            if(productCreditPrice[1] == "00"){
                finalPrice = productCreditPrice[0]
            }else{
                finalPrice = Utilities().numberFormat(itemCreditPrice.toFloat())
            }
        }else{
            finalPrice = Utilities().numberFormat(itemCreditPrice.toFloat())
        }

        // The undiscounted price is struck through next to the sale price.
        findViewById<TextView>(R.id.tvProductRealPrice)?.paintFlags = findViewById<TextView>(R.id.tvProductRealPrice).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        // Per-payment amount plus total credit price and number of payments. With 1200.0 over 12
        // this reads 100 per fortnight, paying 1200 in 12.
        findViewById<TextView>(R.id.tvCreditDescription)?.text = "Desde ${Utilities().numberFormat(itemAmount.toFloat())} quincenales\n(paga $finalPrice en $itemNumberPayments quincenas)"



        // The discount label and struck price are hidden only when the discount is exactly "0.0",
        // which is how a zero double turns into a string.
        if(itemDiscount == "0.0") {
            findViewById<TextView>(R.id.tvProductDiscount)?.visibility = View.GONE
            findViewById<TextView>(R.id.tvProductRealPrice)?.visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tvProductDiscount)?.visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvProductRealPrice)?.visibility = View.VISIBLE
        }

        // Features are listed in order: brand first, then the product attributes, then any detail
        // features.
        featuresList.add(Features("Marca", productResponse.brand!!.name))
        productResponse.attributes.forEach {
            featuresList.add(Features(it.group, it.attribute))
        }

        // When a detail exists, its title replaces the name in the label and toolbar, and its
        // features, HTML description and tags are added.
        if (productResponse.detail != null){

            itemName = productResponse.detail!!.title
            findViewById<TextView>(R.id.tvProductName)?.text = itemName!!
            supportActionBar?.title = itemName!!

            productResponse.detail!!.features.forEach {

                featuresList.add(Features(it.description, it.value))
            }


            if(productResponse.detail!!.description.isNotEmpty()){
                findViewById<LinearLayout>(R.id.containerDescription)?.visibility = View.VISIBLE
                val description = findViewById<TextView>(R.id.tvProductDescription)
                // The two-argument fromHtml exists from API 24 on. Older devices use the
                // deprecated single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val htmlText = Html.fromHtml(productResponse.detail!!.description, Html.FROM_HTML_MODE_COMPACT)
                    description.text = htmlText
                } else {
                    description.text = Html.fromHtml(productResponse.detail!!.description)
                }
            }else{
                findViewById<LinearLayout>(R.id.containerDescription)?.visibility = View.GONE
            }

            // A fresh tags adapter is made per call. The list is still hidden when the detail has
            // no tags.
            val tagsAdapter: TagsAdapter = TagsAdapter()
            tagsList = productResponse.detail!!.tags.toMutableList()
            tagsAdapter.TagsAdapter(tagsList)
            val layout = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

            findViewById<RecyclerView>(R.id.rvTagsProduct)?.setHasFixedSize(true)
            findViewById<RecyclerView>(R.id.rvTagsProduct)?.layoutManager = layout
            findViewById<RecyclerView>(R.id.rvTagsProduct)?.adapter = tagsAdapter

            if(productResponse.detail!!.tags.size>0){
                findViewById<RecyclerView>(R.id.rvTagsProduct).visibility = View.VISIBLE
            }else{
                findViewById<RecyclerView>(R.id.rvTagsProduct).visibility = View.GONE
            }

        }


        featuresAdapter.FeaturesAdapter(featuresList)

        findViewById<RecyclerView>(R.id.rvFeatures)?.setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.rvFeatures)?.layoutManager = LinearLayoutManager(this@ProductDetailActivity)
        findViewById<RecyclerView>(R.id.rvFeatures)?.adapter = featuresAdapter
        findViewById<RecyclerView>(R.id.rvFeatures).visibility = View.VISIBLE

        if(featuresList.isEmpty()){
            findViewById<LinearLayout>(R.id.containerFeatures).visibility = View.GONE
        }else{
            findViewById<LinearLayout>(R.id.containerFeatures).visibility = View.VISIBLE
        }

        // These containers stay hidden until the first successful showItem.
        findViewById<NestedScrollView>(R.id.containerView)?.visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.rlButtons)?.visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.containerProduct)?.visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.containerReviews)?.visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE

    }

    /**
     * Option 100 moves the thumbnail selection and the pager to the tapped position. Option 200
     * switches to the colour variant at that position. Other options are ignored.
     */
    override fun onGeneralItemClick(position: Int, option: Int) {

        if (option == 100){
            mAdapter.changeSelected(position)
            findViewById<ViewPager>(R.id.mPager)?.currentItem = position
        }

        if (option == 200){

            otherPresentationAdapter.changeSelected(position)
            // The position indexes itemsPresentationList, which getOtherColors built from the same
            // photo-filtered response as the strip's images.
            productCode = itemsPresentationList[position].itemSKU
            imagesItem.clear()
            itemSize = ""
            // The old size, its label and its delivery and availability views are cleared, because
            // the new variant has its own sizes.
            findViewById<TextView>(R.id.tvSizeSelected).text = ""
            findViewById<LinearLayout>(R.id.containerDeliveryInfo)?.visibility = View.GONE
            findViewById<TextView>(R.id.tvAvailableQuantity)?.visibility = View.GONE

            // Because initProductDetail always reloads the colours, the strip is rebuilt with the
            // new variant preselected.
            init()

            initProductDetail()

        }

    }

    /**
     * Fills the horizontal recently viewed list, hiding the section when it is empty or the
     * request fails.
     */
    private suspend fun getRecentlyViewProducts() {

        try {

            val response = retrofitClient.getRecentlyViewProducts().await()
            recentlyProductsList = Utilities().categoryItemToItemCategories(response, this@ProductDetailActivity)

            if (recentlyProductsList.isNotEmpty()){
                findViewById<LinearLayout>(R.id.llRecentlyViewProductsContainer)?.visibility = View.VISIBLE

                productsAdapter.ProductsAdapter(recentlyProductsList, this@ProductDetailActivity, false, true, "MOSAICO", "", true)

                findViewById<RecyclerView>(R.id.rvRecentlyViewProducts)?.setHasFixedSize(true)
                findViewById<RecyclerView>(R.id.rvRecentlyViewProducts)?.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
                findViewById<RecyclerView>(R.id.rvRecentlyViewProducts)?.adapter = productsAdapter
            }else{
                findViewById<LinearLayout>(R.id.llRecentlyViewProductsContainer)?.visibility = View.GONE
            }


        } catch (e: Exception) {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            e.printStackTrace()
            findViewById<LinearLayout>(R.id.llRecentlyViewProductsContainer)?.visibility = View.GONE
        }

    }

    /**
     * Same flow as the recently viewed list but for recommendations, with its own adapter and
     * container.
     */
    private suspend fun getRecommendedProducts() {

        try {

            val response = retrofitClient.getRecommendedProducts().await()
            recommendedProductsList = Utilities().categoryItemToItemCategories(response, this@ProductDetailActivity)

            if (recommendedProductsList.isNotEmpty()){
                findViewById<LinearLayout>(R.id.llRecommendedProductsContainer)?.visibility = View.VISIBLE

                recommendedProductsAdapter.ProductsAdapter(recommendedProductsList, this@ProductDetailActivity, false, true, "MOSAICO", "", true)

                findViewById<RecyclerView>(R.id.rvRecommendedProducts)?.setHasFixedSize(true)
                findViewById<RecyclerView>(R.id.rvRecommendedProducts)?.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
                findViewById<RecyclerView>(R.id.rvRecommendedProducts)?.adapter = recommendedProductsAdapter
            }else{
                findViewById<LinearLayout>(R.id.llRecommendedProductsContainer)?.visibility = View.GONE
            }


        } catch (e: Exception) {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            e.printStackTrace()
            findViewById<LinearLayout>(R.id.llRecommendedProductsContainer)?.visibility = View.GONE
        }

    }

    /**
     * Rebuilds sizes and stock from the sizes endpoint, merges branch rows by size, sorts
     * numerically, swaps raw sizes for measurement labels when present, and binds the size grid.
     */
    private suspend fun getProductSizes(itemSKU: String){

        try {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressBar)?.bringToFront()

            val response = retrofitClient.getProductSizes(itemSKU).await()
            var count = 0
            sizes.clear()
            stock.clear()
            response.sizes.forEach {

                // A size with no branch rows is still listed, with count 0 and no article.
                if (it.detail.isEmpty()){
                    sizes.add(SizesFilter(it.size, 0, false, ""))
                }else {

                    // count tracks sizes that have branch rows. When it stays 0, the picker is
                    // replaced by the unavailable text.
                    count += 1
                    it.detail.forEach {

                        stock.add(
                            StockResponse(
                                it.sku,
                                it.article,
                                it.stock,
                                it.size,
                                it.branch,
                                it.message
                            )
                        )

                        // Only the integer part of the stock is used: "3.0" gives 3.
                        var stockFinal = it.stock.split(".")
                        var listSize = it.size.split(".")

                        var sizeFinal: String
                        // Whole sizes lose their ".0": "26.0" becomes "26", while "25.5" stays as
                        // it is.
                        if (listSize[1] == "0") {
                            sizeFinal = listSize[0]
                        } else {
                            sizeFinal = it.size
                        }
                        var sizeSelected =
                            SizesFilter(sizeFinal, stockFinal[0].toInt(), false, it.article)
                        // Rows with the same normalized size are merged. For example, branches
                        // with "26.0" stock "2.0" and "1.0" give one entry "26" with count 3,
                        // keeping the first row's article.
                        var isNew = true
                        sizes.forEach {
                            if (it.value == sizeSelected.value) {
                                it.count += sizeSelected.count
                                isNew = false
                            }
                        }

                        if (isNew) {
                            sizes.add(sizeSelected)
                        }

                        // For a single-variant product, the first entry as inserted (before
                        // sorting) becomes the selection after every row, with its count and
                        // article.
                        if (isDepartamental) {
                            itemSize = sizes[0].value
                            available = sizes[0].count
                            quantityAvailable = sizes[0].count
                            selectedArticle = sizes[0].article
                        }
                    }
                }

            }

            if (count == 0){
                findViewById<LinearLayout>(R.id.containerSizes)?.visibility =  View.GONE
                findViewById<TextView>(R.id.tvProductDisable)?.visibility =  View.VISIBLE
            }else{
                findViewById<LinearLayout>(R.id.containerSizes)?.visibility =  View.VISIBLE
                findViewById<TextView>(R.id.tvProductDisable)?.visibility =  View.GONE
            }

            // Values compare as numbers, so ["10","25.5","9"] becomes ["9","10","25.5"].
            sizes.sortBy { it.value.toDoubleOrNull() }

            var index = 0
            // Raw sizes are matched to labels by index. With sizes ["1", "2"] and measurements
            // ["CH", "M"], the entry "2" becomes "M". This only happens when the first measurement
            // is non-empty.
            if (productResponse.measurements.size > 0 && productResponse.measurements[0].length > 0) {
                productResponse.sizes!!.forEach {
                    sizes.forEach { size ->
                        if(it == size.value){
                            size.value = productResponse.measurements[index]
                        }
                    }
                    index++
                }
            }


            sizesAdapter.SizesAdapter(sizes, this@ProductDetailActivity, true)
            findViewById<RecyclerView>(R.id.rvSizesProduct)?.setHasFixedSize(true)
            // Sizes are shown as a grid five per row.
            findViewById<RecyclerView>(R.id.rvSizesProduct)?.layoutManager = GridLayoutManager(this, 5)
            findViewById<RecyclerView>(R.id.rvSizesProduct)?.adapter = sizesAdapter


            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE

            // Single-variant products already have a size chosen above, so the picker and its
            // header are hidden.
            if (isDepartamental){
                findViewById<RecyclerView>(R.id.rvSizesProduct)?.visibility = View.GONE
                findViewById<LinearLayout>(R.id.llSizeHeaderContainer)?.visibility = View.GONE
            }else{
                findViewById<RecyclerView>(R.id.rvSizesProduct)?.visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llSizeHeaderContainer)?.visibility = View.VISIBLE
            }

            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE

        } catch (e: Exception) {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            e.printStackTrace()
        }

    }

    /**
     * Handles a size tap. It shows the label, resets the quantity to 1, turns the label back into
     * the raw size, records count and article, updates the availability text and looks up the
     * delivery estimate.
     */
    override fun onSizesFilterClick(sizesFilter: SizesFilter, view: CheckBox) {

        findViewById<TextView>(R.id.tvSizeSelected).text = sizesFilter.value
        itemQuantity = 1
        findViewById<TextView>(R.id.tvQuantity).text = "1"
        findViewById<LinearLayout>(R.id.containerDeliveryInfo)?.visibility = View.VISIBLE

        // Without measurements, or with an empty first one, the value is already the raw size.
        // Otherwise the label's index picks the raw size: "M" at index 1 of ["CH", "M"] gives
        // sizes[1].
        if (productResponse.measurements.size > 0) {
            if (productResponse.measurements[0].isNullOrEmpty()) {
                itemSize = sizesFilter.value
            } else {
                var i = 0
                productResponse.measurements.forEach {
                    if (it == sizesFilter.value) {
                        itemSize = productResponse.sizes!![i]
                    }
                    i++
                }
            }
        } else {
            itemSize = sizesFilter.value
        }

        sizesAdapter.selectOnlyOneSize(sizesFilter)
        available = sizesFilter.count
        selectedArticle = sizesFilter.article



        // Every stock row is checked, so when several rows match, the last one's article is kept.
        stock.forEach {
            var stockSize = it.size.split(".")
            var stockReturn = ""

            if (stockSize[1] == "0") {
                stockReturn = stockSize[0]
            } else {
                stockReturn = it.size
            }

            if (sizesFilter.value == stockReturn){
                article = it.article
            }
        }
        quantityAvailable = sizesFilter.count
        // The singular wording is used for exactly one unit. For example, a count of 1 reads "Sólo
        // queda 1 disponible".
        findViewById<TextView>(R.id.tvAvailableQuantity).text = "Sólo quedan ${sizesFilter.count} disponibles "
        if(sizesFilter.count == 1){
            findViewById<TextView>(R.id.tvAvailableQuantity).text ="Sólo queda ${sizesFilter.count} disponible"
        }

        // Above 10 units the availability text is hidden, which matches the quantity cap of 10.
        if (sizesFilter.count>10){
            findViewById<TextView>(R.id.tvAvailableQuantity)?.visibility =  View.GONE
        }else{
            findViewById<TextView>(R.id.tvAvailableQuantity)?.visibility =  View.VISIBLE
        }

        // With a stored zip the estimate is fetched for the raw size. A null result leaves the
        // previous text. Without a zip, a prompt to enter the address is shown instead.
        if (session.getZipCode().length > 0 ){

            GlobalScope.launch(Dispatchers.Main) {
                val locations = locationsProducts(itemSize)

                if(locations!= null){
                    findViewById<TextView>(R.id.tvDaysDelivery).text = locations.description
                    findViewById<TextView>(R.id.tvDaysDelivery).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvDaysDeliveryEmpty).visibility = View.GONE
                }
            }

        }else{

            findViewById<TextView>(R.id.tvDaysDeliveryEmpty)?.text = TextUtils.concat(
                Utilities().generateSpannableBlack(this, "Ingresa tu dirección de entrega y "),
                Utilities().generateSpannableBlueSea(this, "calcula cuando llega")
            )

            findViewById<TextView>(R.id.tvTimeCounter).visibility = View.GONE
            findViewById<TextView>(R.id.tvDaysDelivery).visibility = View.GONE
            findViewById<TextView>(R.id.tvDaysDeliveryEmpty).visibility = View.VISIBLE

        }

    }

    /**
     * Asks the location service about one unit of this product and size for the stored zip. It
     * returns the first entry, or null when the list is empty or the request fails.
     */
    private suspend fun locationsProducts(size: String): ProductsLocationResponse? {

        try {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressBar)?.bringToFront()


            val listProducts: ArrayList<ProductLocationRequest> = ArrayList()
            // The size string is parsed to a float here, so it must already be the raw size, not a
            // label.
            listProducts.add(ProductLocationRequest(productCode, size.toFloat(), StockRequest(true, ""), 1))

            val body = DataLocationsProducts(LocationsProductsRequest(session.getZipCode(), listProducts))
            val response = retrofitClient.getProductsLocations(body).await()

            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE

            return if(response.isNotEmpty()){
                response[0]
            }else{
                null
            }

        } catch (e: Exception) {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            e.printStackTrace()
            return null
        }

    }

    /**
     * Confirms a cart add with name, line total, quantity and first photo, and offers the cart or
     * continued browsing.
     */
    @SuppressLint("SetTextI18n")
    fun showBottomSheetDialog() {

        val inflater: LayoutInflater = this.layoutInflater
        val view = inflater.inflate(R.layout.bottom_sheet_cart, null)

        val dialog = BottomSheetDialog(this)

        dialog.setContentView(view)

        val productImageView = view.findViewById<ImageView>(R.id.productImage)
        val productNameTextView = view.findViewById<TextView>(R.id.tvProductName)
        val productPriceTextView = view.findViewById<TextView>(R.id.tvProductPrice)
        val productQuantityTextView = view.findViewById<TextView>(R.id.tvProductQuantity)
        // Line total is the sale price times the quantity: "750.0" with quantity 2 gives 1500.0
        // before formatting.
        val finalPrice = itemPrice.toFloat() * itemQuantity

        productNameTextView.text = productResponse.name
        productPriceTextView.text = Utilities().numberFormat(finalPrice)
        productQuantityTextView.text = "Cantidad: $itemQuantity"


        // With an empty photo list the URL is empty, and the placeholder image is shown.
        val imageUrl = if(productResponse.photos!!.size > 0)getString(R.string.picturesBaseUrl) + productResponse.photos!![0].description else ""

        val options = RequestOptions()
        options.diskCacheStrategy(DiskCacheStrategy.ALL)
        options.centerCrop()

        Glide.with(this)
            .load(imageUrl)
            .apply(options)
            .centerCrop()
            .centerInside()
            .fitCenter()
            .placeholder(R.drawable.ic_placeholdershoes)
            .into(productImageView)

        // Opens the bag without a preselected payment method and closes the sheet.
        view.findViewById<Button>(R.id.btnOpenCart).setOnClickListener {
            val intent = Intent(this, ShoppingBagActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("paymentMethodSelected", false)
            intent.putExtra("paymentMethodId", 0)
            startActivityForResult(intent, REQUEST_SHOPPING_CART)
            dialog.dismiss()
        }

        view.findViewById<Button>(R.id.btnContinueNavigation).setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()


    }

    /**
     * Lets the user confirm or change the delivery zip. Reaching five characters triggers a lookup
     * that fills state and city, and confirming saves them to the session.
     */
    private fun dialogLocation() {
        val builder = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.dialog_confirm_zip_code, null)
        builder.setView(dialogView)

        val confirmZipCode = dialogView.findViewById<EditText>(R.id.tvConfirmZipCode)
        val state = dialogView.findViewById<EditText>(R.id.etState)
        val city = dialogView.findViewById<EditText>(R.id.etCity)
        val cointainerMunicipality = dialogView.findViewById<LinearLayout>(R.id.cointainerMunicipality)

        confirmZipCode.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                if (s.isNotEmpty()) {

                    // The lookup fires each time the text becomes exactly five characters long,
                    // whether typed or set in code.
                    if (s.length == 5) {

                        GlobalScope.launch(Dispatchers.Main) {

                            setLocation(s.toString(), state, city, cointainerMunicipality)
                        }

                    }
                }
            }
        })

        val zipCode = session.getZipCode()
        // Setting the stored zip also fires the watcher, so a five-character stored zip is looked
        // up as soon as the dialog opens.
        confirmZipCode.setText(zipCode!!)

        val btnConfirm = dialogView.findViewById<Button>(R.id.btnConfirm)
        val btnCancel = dialogView.findViewById<Button>(R.id.btnCancel)

        val dialog: AlertDialog = builder.create()

        // Confirmation is refused when the zip is empty. The session is
        // updated only when the city is filled in, whether by a successful lookup or typed by
        // hand. Otherwise the empty-zip text is shown. In every non-refused case the dialog
        // closes.
        btnConfirm.setOnClickListener {
            if (confirmZipCode.text.isNullOrEmpty()) {
                Snackbar.make(
                    findViewById(android.R.id.content),
                    "Es necesario ingresar una código postal",
                    Snackbar.LENGTH_LONG
                ).show()
                return@setOnClickListener
            } else {

                if(!city.text.isNullOrEmpty()){
                    findViewById<TextView>(R.id.deliveryCity).visibility = View.VISIBLE
                    var deliveryInfo = "${city.text.toString()} (${confirmZipCode.text.toString().trim()})"
                    session.setZipCode("${confirmZipCode.text.toString().trim()}")
                    session.setStateName("${state.text.toString().trim()}")
                    session.setMunicipalityName("${city.text.toString().trim()}")
                    findViewById<TextView>(R.id.deliveryCity).text = deliveryInfo
                }else{
                    findViewById<TextView>(R.id.deliveryCity).text = getString(R.string.emptyZipCode)
                }



            }
            dialog.dismiss()
        }

        // Cancel closes the dialog without touching the session or the delivery label.
        btnCancel.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Looks up a zip and, for the first match, fills the state and city fields and shows their
     * container. A non-numeric zip throws in toInt, and that is caught like any other error. An
     * empty result leaves the fields unchanged.
     */
    suspend fun setLocation(zipCode: String?, etState: EditText, etCity: EditText, cointainerMunicipality:LinearLayout ) {

        try {
            val model = "{\"where\": {\"zip\": \"${zipCode!!.trim().toInt()}\"}, \"include\": [ \"state\", \"municipality\",\"type\"]}"

            // Builds its own service instance on each call instead of using retrofitClient.
            val mRetrofitClient = RetrofitClient.buildService(AdminServices::class.java, this)

            val response = mRetrofitClient.getLocations(model).await()

            if (response.isNotEmpty()) {

                cointainerMunicipality.visibility = View.VISIBLE

                etState.setText(response[0].state!!.name)
                etCity.setText(response[0].municipality!!.name)

            }

        } catch (e: Exception) {
            e.printStackTrace()

        }

    }

    /**
     * The activity is finished after the default back handling.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * The toolbar's up arrow closes the screen in the same way.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()

            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Only RESULT_OK is handled. A successful login reopens the review form and a saved review
     * shows a confirmation. Results from the cart and quick purchase cause no action here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_LOGIN_REVIEW -> openReviewPost()

                REQUEST_ADD_REVIEW -> Snackbar.make(
                    findViewById(android.R.id.content),
                    "Se ha guardado tu calificación",
                    Snackbar.LENGTH_LONG
                ).show()
            }
        }
    }

}
