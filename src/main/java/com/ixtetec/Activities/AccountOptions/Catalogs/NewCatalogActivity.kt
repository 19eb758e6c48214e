/*
 * Runs the screen that creates a product catalog or edits an existing one, then sends it to the
 * admin service. A catalog has a name, front and back cover images, a grid or list layout with
 * page sizes, and a sort order. Its products come either from a filter (categories, brands,
 * discount, limit) or from product codes typed by hand. In create mode drawScreen builds the form
 * and then fetches categories and brands. In edit mode getInfo loads those lists first and only
 * then calls drawScreen, which needs them to restore the saved selections. Images go through
 * onActivityResult, savePhoto, compressImage and adjustPhotos, with positionPhoto choosing the
 * cover. saveCatalog validates the form and addCatalog submits it.
 */
package com.ixtetec.Activities.AccountOptions.Catalogs

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.ixtetec.Interfaces.OnSpinnerMultivaluesClick
import com.caldatra.Adapters.SpinnerMultivaluesAdapter
import com.caldatra.Adapters.SpinnerMultivaluesMainAdapter
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Network.AddCatalogRequest
import com.caldatra.Network.AdminServices
import com.caldatra.Network.CatalogCategories
import com.caldatra.Network.CatalogOrderBy
import com.caldatra.Network.CatalogueDetailConfigs
import com.caldatra.Network.CoverImage
import com.caldatra.Network.DataAddCatalog
import com.caldatra.Network.RetrofitClient
import com.caldatra.Network.SpinnerMultiValue
import com.caldatra.R
import com.caldatra.Utils.InstanceConfig
import com.caldatra.Utils.Session
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.activity_new_catalog.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class NewCatalogActivity : AppCompatActivity(), OnSpinnerMultivaluesClick {

    /**
     * Built in onCreate before either launch of getInfo; every network call in this activity goes
     * through it.
     */
    private lateinit var retrofitClient: AdminServices
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult does not inspect it.
     */
    private val READ_STORAGE = 100
    /**
     * Request codes that onActivityResult uses to tell a camera capture from a gallery pick.
     */
    private val REQUEST_CAMERA = 2000
    private val REQUEST_GALLERY = 3000
    /**
     * Gate for the save button: addCatalog sets it false just before the network call and back to
     * true on any failure. This stops a second submission while a request is pending, which the
     * 500 ms debounce alone would not cover.
     */
    private var canSave = true
    private val mFirebaseAnalytics: AppFirebaseAnalytics = AppFirebaseAnalytics()
    private val session = Session()
    private val instanceConfig = InstanceConfig()
    /**
     * JPEG quality (0 to 100) that compressImage uses for the encoded cover images.
     */
    private var qualityImage = 50
    /**
     * A non-null id makes addCatalog call updateCatalog instead of addCatalog; in create mode an
     * empty string is sent in its place.
     */
    private var catalogId: String? = null
    /**
     * Refers to the same rbMosaic view; the columns spinner listener reads it to ignore selections
     * while the list layout is active.
     */
    private lateinit var radioMosaicoCode: RadioButton
    /**
     * Which cover the next image is for: 0 means the front, any other value the back. It is stored
     * before the permission check or the camera or gallery launch, and read again when the result
     * comes back.
     */
    private var positionPhoto = 0

    /**
     * Option lists backing the columns and products-per-page spinners. Index 0 is always an empty
     * placeholder. setSelectMosaic, setSelectList and the columns listener rebuild them in place.
     */
    private val columnsNumber = ArrayList<String>()
    private val productsNumber = ArrayList<String>()

    /**
     * Text of the current spinner choices; an empty string means the placeholder is selected,
     * which saveCatalog rejects.
     */
    private var columnsSelected = ""
    private var productsSelected = ""

    private lateinit var spnOrderBy: Spinner
    private lateinit var spnOrderBy2: Spinner
    /**
     * Sort options whose indices match the positions of both order spinners. Index 0 is a
     * placeholder with an empty value, which saveCatalog rejects and addCatalog turns into null.
     */
    private val orderByList = ArrayList<CatalogOrderBy>()
    /**
     * Full category list loaded by getInfo, and the subset matching the current search text in the
     * categories dialog.
     */
    private val categories = ArrayList<SpinnerMultiValue>()
    private val categoriesFilter = ArrayList<SpinnerMultiValue>()
    private var categoriesDialog: AlertDialog? = null
    /**
     * Confirmed category choices shown as chips. It is reassigned, not mutated, when the dialog's
     * Done button is pressed or a chip is deleted, so other holders of the old list do not see
     * later changes.
     */
    private var categoriesSelected = mutableListOf<SpinnerMultiValue>()
    private val brands = ArrayList<SpinnerMultiValue>()
    private val brandsFilter = ArrayList<SpinnerMultiValue>()
    private var brandsSelected = mutableListOf<SpinnerMultiValue>()
    private var brandsDialog: AlertDialog? = null
    private var addProductsDialog: AlertDialog? = null
    /**
     * Product codes entered by hand; each entry's name holds the code that addCatalog joins into
     * the request.
     */
    private var productList = mutableListOf<SpinnerMultiValue>()
    /**
     * Dialog adapters get option codes 0 and 1 and chip adapters get 2, 3 and 4. The adapters pass
     * these codes back through onSpinnerMultivaluesClick, which uses them to pick the list to
     * update.
     */
    private val mAdapterCategories = SpinnerMultivaluesAdapter()
    private val mAdapterBrands = SpinnerMultivaluesAdapter()
    private val mAdapterSpinnerCategories = SpinnerMultivaluesMainAdapter()
    private val mAdapterSpinnerBrands = SpinnerMultivaluesMainAdapter()
    private val mAdapterSpinnerProducts = SpinnerMultivaluesMainAdapter()

    /**
     * Each cover has three pieces of state: a bitmap picked in this session, the URL of the image
     * already on the server, and the encoded upload payload. Picking a bitmap clears the URL.
     * addCatalog sends the URL when one is set, otherwise the encoded payload.
     */
    private var imgCover: Bitmap? = null
    private var imgBackCover: Bitmap? = null
    private var imgCoverUrl: String? = null
    private var imgBackCoverUrl: String? = null
    private var imgCoverData: CoverImage? = null
    private var imgBackCoverData: CoverImage? = null
    /**
     * Absolute path of the file handed to the camera app; createImageFile sets it and the camera
     * branch of onActivityResult reads it.
     */
    private var currentPhotoPath: String? = null
    /**
     * Non-null means edit mode. auxSpinner sets it to null after restoring the saved
     * products-per-page value, so that restore happens only once.
     */
    private var catalogConfigs: CatalogueDetailConfigs? = null
    private var catalogName: String? = null

    /**
     * Built on first use and reused for every later image pick.
     */
    private var bottomSheetDialog: BottomSheetDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_catalog)

        session.init(this)
        instanceConfig.init(this)

        val b = intent.extras
        catalogName = b?.getString("catalogName")
        catalogId = b?.getString("catalogId")
        val catalogConfigsJson = b?.getString("catalogConfigs")
        val type = object : TypeToken<CatalogueDetailConfigs?>() {}.type
        // Gson returns null for a null JSON string, so a missing extra leaves catalogConfigs null
        // and the screen starts in create mode.
        catalogConfigs = Gson().fromJson(catalogConfigsJson, type)

        // The service must exist before getInfo runs; both launch paths below depend on this
        // order.
        retrofitClient = RetrofitClient.buildService(AdminServices::class.java, this@NewCatalogActivity)
        mFirebaseAnalytics.init(this, session.getAnalyticsId(), "Account_MyCatalogs_AddCatalog")

        radioMosaicoCode = findViewById(R.id.rbMosaic)
        spnOrderBy = findViewById(R.id.spnOrderBy)
        spnOrderBy2 = findViewById(R.id.spnOrderBy2)

        // Runs after catalogConfigs is parsed, so the toolbar title reflects create or edit mode.
        setToolbar()
        configControls()

        // In create mode the form is drawn at once and drawScreen starts the fetch itself. In edit
        // mode the form is hidden behind the progress bar until getInfo has loaded categories and
        // brands. drawScreen needs those lists to mark the saved selections.
        if (catalogConfigs == null) {
            drawScreen()
        } else {
            btnAdd?.text = "Actualizar"
            nsvAddCatalog?.visibility = View.GONE
            llButtonsContainer?.visibility = View.GONE
            progressBar?.visibility = View.VISIBLE
            progressBar?.bringToFront()
            // The coroutine runs on the main dispatcher, so getInfo can update views directly
            // while its await suspends instead of blocking the thread.
            GlobalScope.launch(Dispatchers.Main) { getInfo() }
        }
    }

    private fun deactivateButtons() {
        // Deactivate all buttons and clickable controls
        btnAdd?.isClickable = false
        // Every control that opens a dialog, changes layout or submits is made unclickable
        // together. A quick double tap therefore cannot open two dialogs or call saveCatalog
        // twice.
        btnCancel?.isClickable = false
        rbMosaic?.isClickable = false
        rbList?.isClickable = false
        swProductList?.isClickable = false
        llCatalogFront?.isClickable = false
        imgCatalogFront?.isClickable = false
        btnCatalogFront?.isClickable = false
        llCatalogBack?.isClickable = false
        imgCatalogBack?.isClickable = false
        btnCatalogBack?.isClickable = false
        cbAddCategories?.isClickable = false
        cbAddBrands?.isClickable = false
        cbAddWithDiscount?.isClickable = false
        rlSpinnerCategories?.isClickable = false
        rlSpinnerBrands?.isClickable = false
        btnAddProduct?.isClickable = false

        // Reactivate buttons after 500ms

        val handler = Handler()
        // Handler() with no argument uses the looper of the calling thread, here the main thread,
        // because this is only called from click listeners.
        handler.postDelayed({
            btnAdd?.isClickable = true
            btnCancel?.isClickable = true
            rbMosaic?.isClickable = true
            rbList?.isClickable = true
            swProductList?.isClickable = true
            llCatalogFront?.isClickable = true
            imgCatalogFront?.isClickable = true
            btnCatalogFront?.isClickable = true
            llCatalogBack?.isClickable = true
            imgCatalogBack?.isClickable = true
            btnCatalogBack?.isClickable = true
            cbAddCategories?.isClickable = true
            cbAddBrands?.isClickable = true
            cbAddWithDiscount?.isClickable = true
            rlSpinnerCategories?.isClickable = true
            rlSpinnerBrands?.isClickable = true
            btnAddProduct?.isClickable = true

        }, 500)
    }

    private fun configControls(){
        // The canSave check comes before the debounce, so taps while a save is pending do nothing
        // at all.
        btnAdd?.setOnClickListener {
            if(canSave){
                deactivateButtons()
                saveCatalog()
            }
        }

        btnCancel?.setOnClickListener {
            finish()
        }

        rbMosaic?.setOnClickListener {
            deactivateButtons()
            setSelectMosaic()
        }

        rbList?.setOnClickListener {
            deactivateButtons()
            setSelectList()
        }

        // Checked selects filter mode (categories, brands, discount, limit); unchecked selects
        // manual product codes. saveCatalog and addCatalog read the same switch to choose which
        // inputs to validate and send.
        swProductList?.setOnClickListener {
            deactivateButtons()
            if(swProductList.isChecked) {
                llCatalogContent?.visibility = View.VISIBLE
                llAddProduct?.visibility = View.GONE
             } else {
                llCatalogContent?.visibility = View.GONE
                llAddProduct?.visibility = View.VISIBLE
            }
        }

        // Argument 0 targets the front cover and 1 the back cover; the placeholder layout and the
        // preview image open the same sheet.
        llCatalogFront?.setOnClickListener {
            deactivateButtons()
            showBottomSheetDialog(0)
        }

        llCatalogBack?.setOnClickListener {
            deactivateButtons()
            showBottomSheetDialog(1)
        }

        imgCatalogFront?.setOnClickListener {
            deactivateButtons()
            showBottomSheetDialog(0)
        }

        imgCatalogBack?.setOnClickListener {
            deactivateButtons()
            showBottomSheetDialog(1)
        }

        // Clearing both the bitmap and the URL makes adjustPhotos show the empty placeholder.
        // saveCatalog checks only these two fields, so saving stays blocked until a new front
        // image is chosen.
        btnCatalogFront?.setOnClickListener {
            deactivateButtons()
            try {
                imgCover = null
                imgCoverUrl = null
                adjustPhotos()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Same as the front button, for the back cover.
        btnCatalogBack?.setOnClickListener {
            deactivateButtons()
            try {
                imgBackCover = null
                imgBackCoverUrl = null
                adjustPhotos()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // The checkbox only shows or hides the chip row. The confirmed selection is kept, and
        // saveCatalog requires it to be non-empty only while the box is checked.
        cbAddCategories?.setOnClickListener {
            deactivateButtons()
            if(cbAddCategories.isChecked){
                rlSpinnerCategories?.visibility = View.VISIBLE
            } else {
                rlSpinnerCategories?.visibility = View.GONE
            }
        }

        cbAddBrands?.setOnClickListener {
            deactivateButtons()
            if(cbAddBrands.isChecked){
                rlSpinnerBrands?.visibility = View.VISIBLE
            } else {
                rlSpinnerBrands?.visibility = View.GONE
            }
        }

        // The dialog opens only after getInfo has filled the list; before that, taps are ignored.
        rlSpinnerCategories?.setOnClickListener {
            deactivateButtons()
            if(categories.isNotEmpty()){
                showCategoriesDialog()
            }
        }

        rlSpinnerBrands?.setOnClickListener {
            deactivateButtons()
            if(brands.isNotEmpty()){
                showBrandsDialog()
            }
        }

        btnAddProduct?.setOnClickListener {
            deactivateButtons()
            showAddProductsDialog()
        }
    }

    private fun drawScreen(){
        //Spinner order by
        orderByList.add(CatalogOrderBy("Ordenar por", ""))
        // The label is shown in the spinners and the value is sent to the server; edit mode also
        // matches the saved order against these values.
        orderByList.add(CatalogOrderBy("Precio: menor a mayor", "priceLowToHight"))
        orderByList.add(CatalogOrderBy("Precio: mayor a menor", "priceHightToLow"))
        orderByList.add(CatalogOrderBy("Marca: A - Z", "brandNameASC"))
        orderByList.add(CatalogOrderBy("Marca: Z - A", "brandNameDESC"))

        val listOrderBy = ArrayList<String>()
        for(item in orderByList) {
            listOrderBy.add(item.label!!)
        }

        // Both order spinners show the same labels, one per product mode, and
        // SpinnerOrderByOnItemsSelectedListener keeps their positions equal.
        val orderByAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, listOrderBy)
        orderByAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spnOrderBy.adapter = orderByAdapter

        val orderByAdapter2 = ArrayAdapter(this, android.R.layout.simple_spinner_item, listOrderBy)
        orderByAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spnOrderBy2.adapter = orderByAdapter

        // Spinners categories and brands
        val layoutManager = FlexboxLayoutManager(this)
        // Flexbox rows let the selected chips wrap onto new lines instead of scrolling.
        layoutManager.flexDirection = FlexDirection.ROW
        layoutManager.justifyContent = JustifyContent.FLEX_START
        // The chip adapter is handed the current categoriesSelected list; option code 2 routes
        // chip deletions back to onSpinnerMultivaluesClick.
        mAdapterSpinnerCategories.SpinnerMultivaluesMainAdapter(categoriesSelected, this, 2)
        rvSpinnerCategories?.setHasFixedSize(true)
        rvSpinnerCategories?.layoutManager = layoutManager
        rvSpinnerCategories?.adapter = mAdapterSpinnerCategories

        val layoutManager2 = FlexboxLayoutManager(this)
        layoutManager2.flexDirection = FlexDirection.ROW
        layoutManager2.justifyContent = JustifyContent.FLEX_START
        mAdapterSpinnerBrands.SpinnerMultivaluesMainAdapter(brandsSelected, this, 3)
        rvSpinnerBrands?.setHasFixedSize(true)
        rvSpinnerBrands?.layoutManager = layoutManager2
        rvSpinnerBrands?.adapter = mAdapterSpinnerBrands

        val layoutManager3 = FlexboxLayoutManager(this)
        layoutManager2.flexDirection = FlexDirection.ROW
        layoutManager2.justifyContent = JustifyContent.FLEX_START
        // Option code 4 routes deletions of product chips back to onSpinnerMultivaluesClick.
        mAdapterSpinnerProducts.SpinnerMultivaluesMainAdapter(productList, this, 4)
        rvSpinnerProducts?.setHasFixedSize(true)
        rvSpinnerProducts?.layoutManager = layoutManager3
        rvSpinnerProducts?.adapter = mAdapterSpinnerProducts

        //Listeners for the columns, pages and order by spinners
        spnColumns?.onItemSelectedListener = SpinnerColumnsOnItemSelectedListener()

        // These listeners are attached before setSelectMosaic or setSelectList runs below, so the
        // spinner rebuilds in those methods report their selections to them.
        spnPages?.onItemSelectedListener = SpinnerProductsOnItemSelectedListener()

        spnOrderBy.onItemSelectedListener = SpinnerOrderByOnItemsSelectedListener()

        spnOrderBy2.onItemSelectedListener = SpinnerOrderByOnItemsSelectedListener()

        //Fill the form with the catalog being edited
        if (catalogConfigs != null) {
            // Edit-mode restore. getInfo has already filled categories and brands, so saved ids
            // can be matched against them.
            tvCatalogueName?.setText(catalogName)
            imgCatalogFront?.visibility = View.VISIBLE
            btnCatalogFront?.visibility = View.VISIBLE
            llCatalogFront?.visibility = View.GONE
            imgCatalogBack?.visibility = View.VISIBLE
            btnCatalogBack?.visibility = View.VISIBLE
            llCatalogBack?.visibility = View.GONE
            // The server URLs are kept so that an unchanged cover is sent back by URL without
            // being encoded again.
            imgCoverUrl = catalogConfigs!!.coverImageUrl
            imgBackCoverUrl = catalogConfigs!!.backCoverImageUrl
            val options = RequestOptions()
            options.diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter()

            if(imgCoverUrl != null){
                Glide.with(this).load(catalogConfigs!!.coverImageUrl).apply(options).into(imgCatalogFront)
            }

            if(imgBackCoverUrl != null){
                Glide.with(this).load(catalogConfigs!!.backCoverImageUrl).apply(options).into(imgCatalogBack)
            }

            // Only the value "grid" selects the mosaic layout; any other saved presentation is
            // treated as a list.
            if (catalogConfigs!!.catalogPresentation == "grid") {
                rbMosaic?.isChecked = true
                rbList?.isChecked = false
                setSelectMosaic()

                var spnIndex = 0
                // The saved column count is matched against the option text. For example, "3"
                // matches index 2 of ["", "2", "3", "4"]. The selection then makes the columns
                // listener rebuild the products options, and auxSpinner restores the saved
                // products-per-page. If nothing matches, the placeholder stays selected.
                size@ for (i in columnsNumber.indices) {
                    if (columnsNumber[i] == catalogConfigs!!.columnsPerPage) {
                        spnIndex = i
                        spnColumns.setSelection(spnIndex)
                        break@size
                    }
                }
            } else {
                rbMosaic?.isChecked = false
                rbList?.isChecked = true
                setSelectList()

                var spnIndex = 0
                // In list layout the products options are already built by setSelectList, so the
                // saved value is selected directly.
                for (i in productsNumber.indices) {
                    if (productsNumber[i] == catalogConfigs!!.productsPerPage) {
                        spnIndex = i
                        spnPages.setSelection(spnIndex)
                        break
                    }
                }
            }

            //OrderBy
            var spnIndex3 = 0
            // The saved order value is matched against orderByList, and both spinners are set to
            // the same index; an unknown value leaves the placeholder.
            for (i in orderByList.indices) {
                if (orderByList[i].value == catalogConfigs!!.order) {
                    spnIndex3 = i
                    spnOrderBy.setSelection(spnIndex3)
                    spnOrderBy2.setSelection(spnIndex3)
                    break
                }
            }
            // A catalog counts as filter-based when it has any categories, brands or the discount
            // flag; otherwise it is restored as a manual product-code list.
            if (!catalogConfigs!!.categories.isEmpty() || !catalogConfigs!!.brands.isEmpty() || catalogConfigs!!.withDiscount) {
                swProductList.isChecked = true
                llCatalogContent?.visibility = View.VISIBLE
                llAddProduct?.visibility = View.GONE
                if (!catalogConfigs!!.categories.isEmpty()) {
                    cbAddCategories.isChecked = true
                    rlSpinnerCategories?.visibility = View.VISIBLE
                    for (item in catalogConfigs!!.categories) {
                        // Each saved node is compared, as text, with the loaded category ids. A
                        // match is marked selected in the full list and copied into the chips.
                        // Saved nodes missing from the loaded list are dropped without notice.
                        size@for (i in categories.indices) {
                            if (categories[i].id == item.node.toString()) {
                                categories[i].selected = true
                                categoriesSelected.add(SpinnerMultiValue(categories[i].id, categories[i].name, true))
                                break@size
                            }
                        }
                    }
                } else {
                    rlSpinnerCategories?.visibility = View.GONE
                }
                if (!catalogConfigs!!.brands.isEmpty()) {
                    cbAddBrands?.visibility = View.VISIBLE
                    rlSpinnerBrands?.visibility = View.VISIBLE
                    for (item in catalogConfigs!!.brands) {
                        // Each saved brand entry is converted to Int and back to text before it is
                        // compared with the loaded brand ids.
                        val itemId = item.toInt()
                        size@for (i in brands.indices) {
                            if (brands[i].id == itemId.toString()) {
                                brands[i].selected = true
                                brandsSelected.add(SpinnerMultiValue(brands[i].id, brands[i].name, true))
                                break@size
                            }
                        }
                    }
                } else {
                    rlSpinnerBrands?.visibility = View.GONE
                }
                // The brand checkbox mirrors whether any brands were saved, and the discount
                // checkbox mirrors the saved flag.
                cbAddBrands.isChecked = !catalogConfigs!!.brands.isEmpty()
                cbAddWithDiscount.isChecked = catalogConfigs!!.withDiscount
                tvProductsLimit?.setText(catalogConfigs!!.productsLimit)
            } else {
                swProductList.isChecked = false
                llCatalogContent?.visibility = View.GONE
                llAddProduct?.visibility = View.VISIBLE
                // Saved codes are rebuilt as chips whose id is their position as text and whose
                // name is the code. For example, ["A1", "B2"] gives ids "0" and "1".
                productList.clear()
                for(i in catalogConfigs!!.productsCodes.indices){
                    productList.add(SpinnerMultiValue(i.toString(), catalogConfigs!!.productsCodes[i], true))
                }
            }
        } else {
            // Defaults for a new catalog: mosaic layout with the filter section and both chip rows
            // hidden.
            rbMosaic?.isChecked = true
            rbList?.isChecked = false
            setSelectMosaic()
            llCatalogContent?.visibility = View.GONE
            rlSpinnerCategories?.visibility = View.GONE
            rlSpinnerBrands?.visibility = View.GONE

            // Categories and brands are fetched after the form is drawn; in create mode getInfo
            // does not call drawScreen again.
            GlobalScope.launch(Dispatchers.Main) { getInfo() }
        }
    }

    private fun showCategoriesDialog() {
        // The dialog is built and wired once and then reused; search text, filter and adapter
        // persist between openings.
        if (categoriesDialog == null) {
            val builder = AlertDialog.Builder(this)
            val view = layoutInflater.inflate(R.layout.dialog_spinner_multivalues, null)
            builder.setView(view)

            val btnClose: ImageView? = view.findViewById(R.id.btnClose)
            val btnReset: Button? = view.findViewById(R.id.btnReset)
            val btnDone: Button? = view.findViewById(R.id.btnDone)
            val tvTitle: TextView? = view.findViewById(R.id.tvTitle)
            val rvList: RecyclerView? = view.findViewById(R.id.rvList)
            val tvSearchItem: EditText? = view.findViewById(R.id.tvSearchItem)

            categoriesDialog = builder.create()

            tvTitle?.text = "Categorías"
            tvSearchItem?.hint = "Buscar categoría"
            tvSearchItem?.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(
                    s: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    // The trimmed, lower-cased query is matched as a substring of each lower-cased
                    // name. For example, "beb" matches "Bebidas/Jugos". An empty query restores
                    // the full list.
                    val value = s.trim().toString().toLowerCase()
                    if (value.isNotEmpty()) {
                        categoriesFilter.clear()
                        for (item in categories) {
                            val name = item.name.toLowerCase()
                            if (name.indexOf(value) != -1) {
                                categoriesFilter.add(item)
                            }
                        }
                        mAdapterCategories.setItems(categoriesFilter)
                    } else {
                        mAdapterCategories.setItems(categories)
                    }
                }

                override fun afterTextChanged(s: Editable) {}
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }
            })

            rvList?.setHasFixedSize(true)
            rvList?.layoutManager = LinearLayoutManager(this)
            rvList?.adapter = mAdapterCategories

            btnDone?.setOnClickListener(View.OnClickListener {
                // Done replaces the confirmed selection with the adapter's selected items and
                // refreshes the chips.
                categoriesSelected = mAdapterCategories.getItemsSelected()
                val list: MutableList<SpinnerMultiValue> = categoriesSelected
                mAdapterSpinnerCategories.setItems(list)
                // Clearing the search fires the watcher, which restores the full list for the next
                // opening.
                tvSearchItem?.setText("")
                categoriesDialog?.dismiss()
            })

            // Reset and Close only dismiss; the confirmed selection in categoriesSelected stays as
            // it was.
            btnReset?.setOnClickListener {
                tvSearchItem?.setText("")
                categoriesDialog?.dismiss()
            }

            btnClose?.setOnClickListener {
                tvSearchItem?.setText("")
                categoriesDialog?.dismiss()
            }
        }

        // Validate categories selected
        mAdapterCategories.isSelected(categoriesSelected)

        // The call just above runs on every opening, not only when the dialog is built, so the
        // adapter is handed the confirmed selection each time it is shown.
        categoriesDialog?.show()
    }

    private fun showBrandsDialog() {
        // Same lazy build and search logic as the categories dialog, for brands.
        if (brandsDialog == null) {
            val builder = AlertDialog.Builder(this)
            val view = layoutInflater.inflate(R.layout.dialog_spinner_multivalues, null)
            builder.setView(view)

            val btnClose: ImageView? = view.findViewById(R.id.btnClose)
            val btnReset: Button? = view.findViewById(R.id.btnReset)
            val btnDone: Button? = view.findViewById(R.id.btnDone)
            val tvTitle: TextView? = view.findViewById(R.id.tvTitle)
            val rvList: RecyclerView? = view.findViewById(R.id.rvList)
            val tvSearchItem: EditText? = view.findViewById(R.id.tvSearchItem)

            brandsDialog = builder.create()

            tvTitle?.text = "Marcas"
            tvSearchItem?.hint = "Buscar marca"
            tvSearchItem?.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(
                    s: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    val value = s.trim().toString().toLowerCase()
                    if (value.isNotEmpty()) {
                        brandsFilter.clear()
                        for (item in brands) {
                            val name = item.name.toLowerCase()
                            if (name.indexOf(value) != -1) {
                                brandsFilter.add(item)
                            }
                        }
                        mAdapterBrands.setItems(brandsFilter)
                    } else {
                        mAdapterBrands.setItems(brands)
                    }
                }

                override fun afterTextChanged(s: Editable) {}
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }
            })

            rvList?.setHasFixedSize(true)
            // Unlike the categories dialog, brand options are laid out as wrapping flex rows.
            val layoutManager = FlexboxLayoutManager(this)
            layoutManager.flexDirection = FlexDirection.ROW
            layoutManager.justifyContent = JustifyContent.FLEX_START
            rvList?.layoutManager = layoutManager
            rvList?.adapter = mAdapterBrands

            btnDone?.setOnClickListener(View.OnClickListener {
                // Done confirms the brand selection and refreshes the chip row.
                brandsSelected = mAdapterBrands.getItemsSelected()
                val list: MutableList<SpinnerMultiValue> = brandsSelected
                mAdapterSpinnerBrands.setItems(list)
                tvSearchItem?.setText("")
                brandsDialog?.dismiss()
            })

            btnReset?.setOnClickListener {
                tvSearchItem?.setText("")
                brandsDialog?.dismiss()
            }

            btnClose?.setOnClickListener {
                tvSearchItem?.setText("")
                brandsDialog?.dismiss()
            }
        }

        // Validate brands selected
        mAdapterBrands.isSelected(brandsSelected)

        // The adapter is handed brandsSelected on each opening, so closing without Done leaves the
        // chips unchanged.
        brandsDialog?.show()
    }

    private fun showAddProductsDialog() {
        // Built once; the dialog stays open after each add, so several codes can be entered in a
        // row.
        if (addProductsDialog == null) {
            val builder = AlertDialog.Builder(this)
            val view = layoutInflater.inflate(R.layout.dialog_add_productos_catalog, null)
            builder.setView(view)

            // The dialog's reset button serves as its close button.
            val btnClose: Button? = view.findViewById(R.id.btnReset)
            val btnAdd: Button? = view.findViewById(R.id.btnAdd)
            val tvProductCode: EditText? = view.findViewById(R.id.tvProductCode)

            addProductsDialog = builder.create()

            tvProductCode?.setText("")

            btnClose?.setOnClickListener { addProductsDialog?.dismiss() }

            btnAdd?.setOnClickListener {
                val value = tvProductCode?.text?.trim().toString()
                // An empty or whitespace-only code shows a message inside the dialog and is not
                // added.
                if (value.isEmpty()) {
                    Snackbar.make(view, "Código del producto requerido", Snackbar.LENGTH_SHORT).show()
                } else{
                    // Codes are appended as given, with no duplicate check, and the code also
                    // serves as the chip id.
                    productList.add(SpinnerMultiValue(value, value, true))
                    mAdapterSpinnerProducts.setItems(productList)
                    tvProductCode?.setText("")
                }
            }
        }

        addProductsDialog?.show()
    }

    /**
     * Rebinds the products spinner after the columns listener has rebuilt productsNumber.
     */
    private fun auxSpinner() {
        val productsAdapter = ArrayAdapter(
            applicationContext,
            android.R.layout.simple_spinner_item,
            productsNumber
        )
        productsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spnPages?.adapter = productsAdapter
        // In create mode, and after the first restore in edit mode, the placeholder is selected,
        // so a column change always forces a new products choice.
        if (catalogConfigs == null) {
            spnPages.setSelection(0)
        } else {
            var spnIndex2 = 0
            size@for (i in productsNumber.indices) {
                if (productsNumber[i] == catalogConfigs!!.productsPerPage) {
                    spnIndex2 = i
                    spnPages.setSelection(spnIndex2)
                    break@size
                }
            }
            // Clearing the configs ends the one-time restore; later column changes fall into the
            // branch above.
            catalogConfigs = null
        }
    }

    private fun setSpinners() {
        //Adapter columns number
        val mSpinnerColumns = ArrayAdapter(
            applicationContext,
            android.R.layout.simple_spinner_item,
            columnsNumber
        )
        // Both spinners get fresh adapters over the current lists and are reset to the
        // placeholder. The listeners then set columnsSelected and productsSelected back to empty.
        mSpinnerColumns.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spnColumns?.adapter = mSpinnerColumns

        //Adapter products number
        val mSpinnerProducts = ArrayAdapter(
            applicationContext,
            android.R.layout.simple_spinner_item,
            productsNumber
        )
        mSpinnerProducts.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spnPages?.adapter = mSpinnerProducts
        spnColumns.setSelection(0)
        spnPages.setSelection(0)
    }

    /**
     * Mosaic offers 2 to 4 columns. Products per page start with only the placeholder; the columns
     * listener fills them once a column count is chosen.
     */
    private fun setSelectMosaic() {
        rbList.isChecked = false
        spnColumns.isEnabled = true
        columnsNumber.clear()
        productsNumber.clear()
        columnsNumber.add("")
        columnsNumber.add("2")
        columnsNumber.add("3")
        columnsNumber.add("4")
        productsNumber.add("")

        setSpinners()
    }

    /**
     * List layout disables the columns spinner, leaving only its placeholder, and offers 2 to 4
     * products per page directly.
     */
    private fun setSelectList() {
        rbMosaic.isChecked = false
        spnColumns.isEnabled = false
        columnsNumber.clear()
        productsNumber.clear()
        columnsNumber.add("")
        productsNumber.add("")
        productsNumber.add("2")
        productsNumber.add("3")
        productsNumber.add("4")

        setSpinners()
    }

    private fun saveCatalog(){
        // This local is the trimmed name length and shadows the catalogName field.
        val catalogName = tvCatalogueName.text?.trim().toString().length
        // Checks run in order and the first failure shows its message and returns, so only one
        // problem is reported per tap.
        if(catalogName == 0){
            Snackbar.make(findViewById(android.R.id.content), "Nombre de catálogo requerido", Snackbar.LENGTH_SHORT).show()
            return
        }

        // && binds tighter than ||, so saving is blocked when the front cover has neither bitmap
        // nor URL, or when the back cover has neither.
        if(imgCover == null && imgCoverUrl == null || imgBackCover == null && imgBackCoverUrl == null){
            Snackbar.make(findViewById(android.R.id.content), "Las imágenes de portada y contraportada son necesarias", Snackbar.LENGTH_SHORT).show()
            return
        }

        // Mosaic requires both a column count and products per page; list layout requires only
        // products per page.
        if(rbMosaic.isChecked){
            if(columnsSelected.isEmpty()){
                Snackbar.make(findViewById(android.R.id.content), "Se debe de especificar el número de columnas", Snackbar.LENGTH_SHORT).show()
                return
            }

            if(productsSelected.isEmpty()){
                Snackbar.make(findViewById(android.R.id.content), "Se debe de especificar los productos por página", Snackbar.LENGTH_SHORT).show()
                return
            }
        } else{
            if(productsSelected.isEmpty()){
                Snackbar.make(findViewById(android.R.id.content), "Se debe de especificar los productos por página", Snackbar.LENGTH_SHORT).show()
                return
            }
        }

        // Filter mode: a checked category or brand box needs at least one chip, and at least one
        // of the three filter boxes must be checked.
        if(swProductList.isChecked){
            val productsLimit = tvProductsLimit.text?.trim().toString()
            if(cbAddCategories.isChecked && categoriesSelected.isEmpty()){
                Snackbar.make(findViewById(android.R.id.content), "Es necesario seleccionar categorías", Snackbar.LENGTH_SHORT).show()
                return
            }

            if(cbAddBrands.isChecked && brandsSelected.isEmpty()){
                Snackbar.make(findViewById(android.R.id.content), "Es necesario seleccionar marcas", Snackbar.LENGTH_SHORT).show()
                return
            }

            if(!cbAddCategories.isChecked && !cbAddBrands.isChecked && !cbAddWithDiscount.isChecked){
                Snackbar.make(findViewById(android.R.id.content), "Es necesario seleccionar por lo menos una opción", Snackbar.LENGTH_SHORT).show()
                return
            }

            if(spnOrderBy.selectedItemPosition == 0){
                Snackbar.make(findViewById(android.R.id.content), "Se debe seleccionar un orden para los productos", Snackbar.LENGTH_SHORT).show()
                return
            }

            if(productsLimit.isEmpty()){
                Snackbar.make(findViewById(android.R.id.content), "Se debe especificar un limite de productos", Snackbar.LENGTH_SHORT).show()
                return
            }

            // A limit that does not parse counts as 0. For example, "abc" and "0" are rejected and
            // "12" passes.
            if((productsLimit.toIntOrNull() ?: 0) < 1){
                Snackbar.make(findViewById(android.R.id.content), "Es necesario que el limite de productos sea mayor a 0", Snackbar.LENGTH_SHORT).show()
                return
            }

            GlobalScope.launch(Dispatchers.Main) { addCatalog() }

        } else {

            // Manual mode needs at least one product code and an order chosen in the second order
            // spinner.
            if(productList.isEmpty()){
                Snackbar.make(findViewById(android.R.id.content), "Se deben proporcionar códigos de productos", Snackbar.LENGTH_SHORT).show()
                return
            }

            if(spnOrderBy2.selectedItemPosition == 0){
                Snackbar.make(findViewById(android.R.id.content), "Se debe seleccionar un orden para los productos", Snackbar.LENGTH_SHORT).show()
                return
            }

            GlobalScope.launch(Dispatchers.Main) { addCatalog() }

        }
    }

    /**
     * Each cover shows, in order of preference, the new bitmap, then the server URL, then the
     * empty placeholder layout. The preview image and its remove button are visible only in the
     * first two cases.
     */
    private fun adjustPhotos() {
        try {
            val options = RequestOptions()
            options.diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop()
            if (imgCover != null) {
                imgCatalogFront?.visibility = View.VISIBLE
                btnCatalogFront?.visibility = View.VISIBLE
                llCatalogFront?.visibility = View.GONE
                Glide.with(this).load(imgCover).apply(options).into(imgCatalogFront)
            } else if (imgCoverUrl != null) {
                imgCatalogFront?.visibility = View.VISIBLE
                btnCatalogFront?.visibility = View.VISIBLE
                llCatalogFront?.visibility = View.GONE
                Glide.with(this).load(imgCoverUrl).apply(options).into(imgCatalogFront)
            } else {
                imgCatalogFront?.visibility = View.GONE
                btnCatalogFront?.visibility = View.GONE
                llCatalogFront?.visibility = View.VISIBLE
            }
            if (imgBackCover != null) {
                imgCatalogBack?.visibility = View.VISIBLE
                btnCatalogBack?.visibility = View.VISIBLE
                llCatalogBack?.visibility = View.GONE
                Glide.with(this).load(imgBackCover).apply(options).into(imgCatalogBack)
            } else if (imgBackCoverUrl != null) {
                imgCatalogBack?.visibility = View.VISIBLE
                btnCatalogBack?.visibility = View.VISIBLE
                llCatalogBack?.visibility = View.GONE
                Glide.with(this).load(imgBackCoverUrl).apply(options).into(imgCatalogBack)
            } else {
                imgCatalogBack?.visibility = View.GONE
                btnCatalogBack?.visibility = View.GONE
                llCatalogBack?.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showBottomSheetDialog(position: Int) {
        // The side is stored before the permission check, so onRequestPermissionsResult can reopen
        // the sheet for the same cover.
        positionPhoto = position

        if(checkPermission()){
            // The sheet is created once. Each option launches its picker and then dismisses the
            // sheet, and the result is handled in onActivityResult.
            if(bottomSheetDialog == null){
                val view: View = layoutInflater.inflate(R.layout.bottom_sheet_options_pictures, null)
                bottomSheetDialog = BottomSheetDialog(this)
                bottomSheetDialog!!.setContentView(view)

                val buttonGallery = view.findViewById<LinearLayout>(R.id.optionGallery)
                buttonGallery.setOnClickListener {
                    uploadFromGallery(REQUEST_GALLERY)
                    bottomSheetDialog!!.dismiss()
                }

                val buttonCamera = view.findViewById<LinearLayout>(R.id.optionCamera)
                buttonCamera.setOnClickListener {
                    takePicture(REQUEST_CAMERA)
                    bottomSheetDialog!!.dismiss()
                }

            }
            bottomSheetDialog?.show()
        } else {
            requestPermission(READ_STORAGE)
        }
    }

    private fun checkPermission(): Boolean {
        // All three permissions must be granted before the sheet opens.
        return ContextCompat.checkSelfPermission(
            this, Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(
            this, Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermission(REQUEST_CODE: Int) {
        val permission = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )

        // Activity.requestPermissions delivers the result to onRequestPermissionsResult below.
        requestPermissions(permission, REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only the first two results are checked, which are camera and write storage in the
        // requested order. On success the sheet is shown through showBottomSheetDialog, which runs
        // checkPermission again.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            && grantResults[1] == PackageManager.PERMISSION_GRANTED
        ) {
            showBottomSheetDialog(positionPhoto)
        } else {
            Snackbar.make(
                findViewById(android.R.id.content),
                "Es obligatorio aceptar los permisos de camara y galería.",
                Snackbar.LENGTH_SHORT
            ).show()
        }
    }

    private fun uploadFromGallery(fromContainer: Int) {
        // The picked image's content URI comes back in the result data under REQUEST_GALLERY.
        val openGalleryIntent: Intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(openGalleryIntent, fromContainer)
    }

    private fun takePicture(requestCode: Int) {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Nothing happens when no app can handle image capture.
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            try {
                // EXTRA_OUTPUT makes the camera write the full-size photo to the file from
                // createImageFile, shared through a FileProvider content URI. The result therefore
                // carries no image, and onActivityResult reads currentPhotoPath. Errors are only
                // logged.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(applicationContext, "com.caldatra.fileprovider", createImageFile()))
                startActivityForResult(takePictureIntent, requestCode)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun setToolbar(){
        setSupportActionBar(findViewById<Toolbar>(R.id.main_toolbar))
        val actionbar = supportActionBar
        actionbar?.setDisplayHomeAsUpEnabled(true)
        actionbar?.setHomeAsUpIndicator(R.drawable.ic_back)
        // Reads catalogConfigs, so it must run after onCreate has parsed the extras.
        actionbar?.title = if(catalogConfigs == null) "Crear catálogo" else "Editar catálogo"
    }

    /**
     * Fetches categories and brands for the current instance and fills the dialog lists. In edit
     * mode it then reveals the form and calls drawScreen.
     */
    private suspend fun getInfo(){
        try {
            pbCategories?.visibility = View.VISIBLE
            pbBrands?.visibility = View.VISIBLE
            // await suspends the main-thread coroutine until the response arrives; a thrown error
            // goes to the catch below.
            val request = retrofitClient.getCategoriesAndBrands(instanceConfig.uuid).await()
            if (request != null) {
                // Category ids are the node number as text and brand ids are the server value.
                // addCatalog later parses both back with toInt.
                for(category in request.categories){
                    categories.add(
                        SpinnerMultiValue(
                            category.node.toString(),
                            category.label,
                            false
                        )
                    )
                }

                for(brand in request.brands){
                    brands.add(
                        SpinnerMultiValue(
                            brand.value,
                            brand.label,
                            false
                        )
                    )
                }

                // Binds the full lists to the dialog adapters with option codes 0 and 1; the
                // dialogs open only after this point.
                mAdapterCategories.SpinnerMultivaluesAdapter(categories, this, 0)
                mAdapterBrands.SpinnerMultivaluesAdapter(brands, this, 1)
                pbCategories?.visibility = View.GONE
                pbBrands?.visibility = View.GONE
                // In edit mode the form becomes visible only now, and drawScreen runs with both
                // lists loaded.
                if(catalogConfigs != null){
                    nsvAddCatalog?.visibility = View.VISIBLE
                    llButtonsContainer?.visibility = View.VISIBLE
                    progressBar?.visibility = View.GONE
                    drawScreen()
                }
            } else {
                // A null response or any failure shows an error, then closes the screen with
                // RESULT_CANCELED after 2 seconds.
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
                val handler = Handler()
                handler.postDelayed({
                    val intent = Intent()
                    setResult(RESULT_CANCELED, intent)
                    finish()
                }, 2000)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
            val handler = Handler()
            handler.postDelayed({
                val intent = Intent()
                setResult(RESULT_CANCELED, intent)
                finish()
            }, 2000)
        }
    }

    /**
     * Reads the form, builds the request, and sends it as an update when catalogId is set,
     * otherwise as a new catalog.
     */
    private suspend fun addCatalog(){
        try {
            val categoryList = ArrayList<CatalogCategories>()
            val brandList = ArrayList<Int>()
            val presentation: String

            // The presentation is "grid" with the selected column text, or "list" with no column
            // value.
            val colSelected: String? = if(rbMosaic.isChecked) {
                presentation = "grid"
                spnColumns?.selectedItem.toString().trim()
            } else {
                presentation = "list"
                null
            }

            // The selected products text is sent even when it is the empty placeholder;
            // saveCatalog rejects that case before this runs.
            val pageSelected: String? = spnPages.selectedItem.toString().trim()
            val name = tvCatalogueName.text.toString().trim()
            val catalogImage: CoverImage?
            val catalogBackImage: CoverImage?
            val orderBy: CatalogOrderBy?
            if(swProductList.isChecked) {
                // The order is read from the spinner of the active product mode; position 0
                // becomes null.
                orderBy = if (spnOrderBy.selectedItemPosition == 0) null else orderByList[spnOrderBy.selectedItemPosition]
            } else {
                orderBy = if (spnOrderBy2.selectedItemPosition == 0) null else orderByList[spnOrderBy2.selectedItemPosition]
            }
            val productsLimit = tvProductsLimit.text.toString().trim()
            val withDiscount = cbAddWithDiscount.isChecked
            var productCodeList = ""

            if(swProductList.isChecked){
                if(cbAddCategories.isChecked){
                    for (item in categoriesSelected) {
                        // Each category name is split on "/" into its path. For example,
                        // "Bebidas/Jugos" with id "12" becomes (["Bebidas", "Jugos"], 12).
                        val categories = item.name.split("/").toMutableList()
                        val node = item.id.toInt()
                        categoryList.add(
                            CatalogCategories(
                                categories,
                                node
                            )
                        )
                    }
                }

                if(cbAddBrands.isChecked){
                    for (item in brandsSelected) {
                        // Brand ids are parsed as Int; a non-numeric id throws and lands in the
                        // catch below.
                        brandList.add(item.id.toInt())
                    }
                }
            } else {
                // Product codes separated by ", "
                for (i in productList.indices) {
                    // Codes are joined with ", " and no trailing separator. For example, A1, B2,
                    // C3 becomes "A1, B2, C3". Filter mode leaves the string empty.
                    productCodeList = if (i == productList.size - 1)  {
                        productCodeList + productList[i].name
                    } else  {
                        productCodeList + productList[i].name + ", "
                    }
                }
            }

            // An existing server image is sent as a CoverImage holding only its URL. Otherwise the
            // payload built by compressImage is sent.
            if(imgCoverUrl == null) {
                catalogImage = imgCoverData
            } else {
                catalogImage = CoverImage(null, null, imgCoverUrl, null, null, null, null, null, null, null, null)
            }

            if(imgBackCoverUrl == null) {
                catalogBackImage = imgBackCoverData
            } else {
                catalogBackImage = CoverImage(null, null, imgBackCoverUrl, null, null, null, null, null, null, null, null)
            }

            // Filter mode sends empty category and brand lists when their boxes are unchecked.
            // Manual mode sends empty lists plus the joined codes. The limit text is sent in both
            // modes.
            val catalog = AddCatalogRequest(
                catalogImage,
                catalogBackImage,
                brandList,
                session.getBusinessUnit(),
                presentation,
                categoryList,
                colSelected,
                name,
                orderBy,
                productsLimit,
                pageSelected,
                productCodeList,
                false,
                withDiscount,
                catalogId ?: ""
            )

            val data = DataAddCatalog(catalog)

            Snackbar.make(findViewById(android.R.id.content), "Guardando...", Snackbar.LENGTH_SHORT).show()
            // Cleared after all inputs are read and before the request goes out; every failure
            // path below sets it back to true.
            canSave = false

            if(catalogId != null){
                val request = retrofitClient.updateCatalog(data).await()
                // On success the result is RESULT_OK and the screen closes after 2 seconds, with
                // canSave still false so no second save can start.
                if (request.updated) {
                    Snackbar.make(findViewById(android.R.id.content), "Catálogo actualizado correctamente", Snackbar.LENGTH_SHORT).show()
                    val handler = Handler()
                    handler.postDelayed({
                        val intent = Intent()
                        setResult(RESULT_OK, intent)
                        finish()
                    }, 2000)
                } else {
                    canSave = true
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
                }
            } else {
                val request = retrofitClient.addCatalog(data).await()
                if (request.created) {
                    Snackbar.make(findViewById(android.R.id.content), "Catálogo creado correctamente", Snackbar.LENGTH_SHORT).show()
                    val handler = Handler()
                    handler.postDelayed({
                        val intent = Intent()
                        setResult(RESULT_OK, intent)
                        finish()
                    }, 2000)
                } else {
                    canSave = true
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            canSave = true
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow leaves with RESULT_CANCELED.
        return if (item.itemId == android.R.id.home) {
            val intent = Intent()
            setResult(RESULT_CANCELED, intent)
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        val intent = Intent()
        setResult(RESULT_CANCELED, intent)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and unknown request codes are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                try {
                    // The photo is decoded from the file written by the camera and announced to
                    // the media scanner. A file that cannot be decoded yields null, which
                    // savePhoto ignores.
                    val imgFile = File(currentPhotoPath)
                    val myBitmap = BitmapFactory.decodeFile(currentPhotoPath)
                    val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                    val contentUri = Uri.fromFile(imgFile)
                    mediaScanIntent.data = contentUri
                    sendBroadcast(mediaScanIntent)
                    savePhoto(myBitmap)
                } catch (e: Exception) {
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
                }
            } else if (requestCode == REQUEST_GALLERY) {
                try {
                    if (data != null) {
                        val contentURI = data.data
                        // The gallery URI is decoded into a bitmap; a missing result or a decode
                        // error shows the generic error message.
                        val selectedImage = MediaStore.Images.Media.getBitmap(contentResolver, contentURI)
                        savePhoto(selectedImage)
                    } else {
                        Snackbar.make(findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Scales the image, stores it as the cover chosen by positionPhoto, builds the upload payload
     * and refreshes both previews.
     */
    private fun savePhoto(bitmap: Bitmap?) {
        if (bitmap != null) {
            try {
                //Assign photos
                val bitmapDown = scaleDown(bitmap, 1200.0f,true)

                // Clearing the URL makes addCatalog send the newly encoded image instead of the
                // old server image.
                if(positionPhoto == 0) {
                    imgCover = bitmapDown
                    imgCoverUrl = null
                } else {
                    imgBackCover = bitmapDown
                    imgBackCoverUrl = null
                }

                //Encode the image for upload
                compressImage(bitmapDown)

                //Refresh the previews
                adjustPhotos()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun compressImage(bm: Bitmap) {
        val byteArrayOutputStream = ByteArrayOutputStream()
        // Compression and encoding use the same positionPhoto as the assignment above, so the
        // bitmap and its payload always refer to the same cover.
        bm.compress(Bitmap.CompressFormat.JPEG, qualityImage, byteArrayOutputStream)
        val byteArray = byteArrayOutputStream.toByteArray()
        if (positionPhoto == 0) {
            // Base64.DEFAULT breaks the output into lines, so the encoded text contains newline
            // characters.
            val text = Base64.encodeToString(byteArray, Base64.DEFAULT)
            // Height, width and file name come from the scaled bitmap. The size is the decoded
            // pixel memory from sizeOf, not the JPEG length. For example, a 1200x900 ARGB_8888
            // bitmap reports 4,320,000 bytes.
            imgCoverData = CoverImage(
                null,
                "",
                text,
                null,
                "",
                bm.height,
                null,
                "Cover.jpeg",
                sizeOf(bm),
                "imgage/png",
                bm.width
            )
        } else {
            val text = Base64.encodeToString(byteArray, Base64.DEFAULT)
            imgBackCoverData = CoverImage(
                null,
                "",
                text,
                null,
                "",
                bm.height,
                null,
                "BackCover.jpeg",
                sizeOf(bm),
                "imgage/png",
                bm.width
            )
        }
    }

    /**
     * The scale factor fits the larger side to maxImageSize. For example, 4000x3000 gives ratio
     * 0.3 and a 1200x900 result. Smaller images are enlarged: 600x400 gives ratio 2 and 1200x800.
     */
    private fun scaleDown(realImage: Bitmap, maxImageSize: Float, filter: Boolean): Bitmap {
        val ratio = Math.min(
            maxImageSize / realImage.width,
            maxImageSize / realImage.height
        )
        val width = Math.round(ratio * realImage.width)
        val height = Math.round(ratio * realImage.height)
        return Bitmap.createScaledBitmap(realImage, width, height, filter)
    }

    protected fun sizeOf(bitmap: Bitmap): Int {
        // Both branches give the bitmap's pixel memory: rowBytes times height before
        // HONEYCOMB_MR1, and byteCount from then on.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            bitmap.rowBytes * bitmap.height
        } else bitmap.byteCount
    }

    /**
     * Creates an empty file for the camera to fill and remembers its path for onActivityResult.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        // createTempFile appends random digits to the timestamped prefix, so two captures in the
        // same second still get distinct names.
        val imageFileName = "ixtetec_product_" + timeStamp
        // An app-specific external pictures directory needs no storage permission to write.
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",  /* suffix */
            storageDir /* directory */
        )

        // Keep the path to read the photo back in onActivityResult
        val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        // The scan broadcast is sent while the file is still empty; onActivityResult sends another
        // after the photo is written.
        val contentUri = Uri.fromFile(image)
        mediaScanIntent.data = contentUri
        sendBroadcast(mediaScanIntent)
        currentPhotoPath = image.absolutePath
        return image
    }

    /**
     * Handles column choices in mosaic mode only. It sets columnsSelected and rebuilds the
     * products-per-page options, then calls auxSpinner.
     */
    inner class SpinnerColumnsOnItemSelectedListener : Activity(), AdapterView.OnItemSelectedListener{
        override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {
            try {
                // List layout has only the placeholder column, so this check keeps list mode from
                // rebuilding the products options.
                if (radioMosaicoCode.isChecked) {
                    columnsSelected = columnsNumber[i]
                    productsNumber.clear()
                    productsNumber.add("")
                    // The options run from one full row up to columns squared. 2 columns gives 2
                    // to 4, 3 gives 3 to 9, and 4 gives 4 to 16. The placeholder column leaves
                    // only the empty entry.
                    when(columnsSelected) {
                        "2" -> {
                            productsNumber.add("2")
                            productsNumber.add("3")
                            productsNumber.add("4")
                        }
                        "3" -> {
                            productsNumber.add("3")
                            productsNumber.add("4")
                            productsNumber.add("5")
                            productsNumber.add("6")
                            productsNumber.add("7")
                            productsNumber.add("8")
                            productsNumber.add("9")
                        }
                        "4" -> {
                            productsNumber.add("4")
                            productsNumber.add("5")
                            productsNumber.add("6")
                            productsNumber.add("7")
                            productsNumber.add("8")
                            productsNumber.add("9")
                            productsNumber.add("10")
                            productsNumber.add("11")
                            productsNumber.add("12")
                            productsNumber.add("13")
                            productsNumber.add("14")
                            productsNumber.add("15")
                            productsNumber.add("16")
                        }
                    }
                    auxSpinner()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onNothingSelected(adapterView: AdapterView<*>?) {}
    }

    inner class SpinnerProductsOnItemSelectedListener : Activity(), AdapterView.OnItemSelectedListener{
        override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {
            try {
                // The index can fall outside the list after it is rebuilt; the catch only logs
                // that case.
                productsSelected = productsNumber[i]
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onNothingSelected(adapterView: AdapterView<*>?) {}
    }

    /**
     * Keeps the two order spinners on the same position. Setting one spinner fires this listener
     * again with the same index. Both positions then already match, so the echo stops there.
     */
    inner class SpinnerOrderByOnItemsSelectedListener : AdapterView.OnItemSelectedListener{

        override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {
            try {
                if(spnOrderBy.selectedItemPosition != i) {
                    spnOrderBy.setSelection(i)
                }
                if(spnOrderBy2.selectedItemPosition != i) {
                    spnOrderBy2.setSelection(i)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onNothingSelected(adapterView: AdapterView<*>?) {}
    }

    override fun onSpinnerMultivaluesClick(
        item: SpinnerMultiValue,
        option: Int
    ) {
        // The option codes are the ones given to the adapters. 0 and 1 toggle items in the open
        // dialog. 2 to 4 delete a chip and reassign the matching list from its adapter.
        when (option) {
            0 -> {
                mAdapterCategories.onSelected(item)

            }

            1 -> {
                mAdapterBrands.onSelected(item)
            }

            2 -> {
                mAdapterSpinnerCategories.deleteItem(item)
                categoriesSelected = mAdapterSpinnerCategories.getItems()
            }

            3 -> {
                mAdapterSpinnerBrands.deleteItem(item)
                brandsSelected =  mAdapterSpinnerBrands.getItems()
            }

            4 -> {
                mAdapterSpinnerProducts.deleteItem(item)
                productList =  mAdapterSpinnerProducts.getItems()
            }
        }
    }
}
