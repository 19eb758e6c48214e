/*
 * Shows the products of one saved catalog in a two-column grid and lets the user edit, share,
 * download, copy the link of, or delete the catalog, or remove single products from it. onCreate
 * reads the catalog name and uuid from the intent extras and builds the services client, then
 * drawScreen binds the adapter and launches getInfo, which fetches the catalog detail and passes
 * it through setProducts into the adapter. somethingChanged records whether an edit or a product
 * removal succeeded, and back or home navigation turns it into RESULT_OK or RESULT_CANCELED for
 * the caller. The share, copy and download actions all build the same download URL from apiUrl and
 * uuid.
 */
package com.caldatra.Activities.AccountOptions.Catalogues

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixtetec.Activities.AccountOptions.Catalogs.NewCatalogActivity
import com.ixtetec.Activities.Products.ProductDetailActivity
import com.ixtetec.AdaptersNew.ProductsAdapter
import com.caldatra.Clases.ItemsCategories
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Interfaces.OnItemsCategoriesClick
import com.caldatra.Network.AdminServices
import com.caldatra.Network.CatalogDetailResponse
import com.caldatra.Network.CategoryItemResponse
import com.caldatra.Network.ItemPhotos
import com.caldatra.Network.RetrofitClient
import com.caldatra.R
import com.caldatra.Utils.Session
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CatalogsActivity : AppCompatActivity(), OnItemsCategoriesClick {

    /**
     * Request codes: EDIT_CATALOG is matched in onActivityResult and CREATE_FILE in
     * onRequestPermissionsResult, so each value must stay the same in both places.
     */
    private val EDIT_CATALOG = 1000
    private val CREATE_FILE = 10000

    private val mFirebaseAnalytics = AppFirebaseAnalytics()
    private val session = Session()
    /**
     * Read from the "uuid" extra and used with !! by getInfo, deleteCatalog and product removal;
     * each of those calls sits inside a try, so a missing extra ends in that method's error
     * snackbar.
     */
    private var uuid: String? = null
    private var catalogName: String? = null
    /**
     * Stays null until getInfo gets a response, and the edit menu action ignores taps while it is
     * null.
     */
    private var catalogDetail: CatalogDetailResponse? = null
    private lateinit var retrofitClient: AdminServices
    /**
     * Set to true only after a successful edit or product removal; it picks the result code sent
     * back when the screen closes.
     */
    private var somethingChanged = false
    /**
     * Built on the first delete request and kept, so later requests show the same dialog again.
     */
    private var confirmDialog: AlertDialog? = null
    private val mAdapter = ProductsAdapter()
    /**
     * Raw products from the last detail response; setProducts maps them into itemsCategoryList.
     */
    private var products: List<CategoryItemResponse> = arrayListOf()
    /**
     * This same list object is given to the adapter in drawScreen and again through setItemList,
     * and setProducts clears and refills it in place.
     */
    private var itemsCategoryList = mutableListOf<ItemsCategories>()
    /**
     * Kept so onDestroy can cancel the load, since a GlobalScope coroutine is not tied to this
     * activity.
     */
    private var infoJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_catalogue)

        val extras = intent.extras
        catalogName = extras?.getString("catalogName")
        uuid = extras?.getString("uuid")

        session.init(this)
        retrofitClient = RetrofitClient.buildService(AdminServices::class.java, this)

        mFirebaseAnalytics.init(this, session.getAnalyticsId(), "Account_catalogDetail")
        setToolbar()
        drawScreen()
    }

    /**
     * Shows the progress bar, then suspends on the detail request. A non-null response hides the
     * bar and fills the grid. A null response or any failure other than cancellation shows an
     * error snackbar and closes the screen with RESULT_CANCELED one second later.
     */
    private suspend fun getInfo() {
        try {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressBar)?.bringToFront()

            catalogDetail = retrofitClient.getCatalogueDetail(uuid!!).await()

            if (catalogDetail != null) {
                findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                products = catalogDetail!!.products
                setProducts()
            } else {
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
                // The 1000 ms delay lets the snackbar appear before the activity finishes.
                Handler().postDelayed({
                    setResult(Activity.RESULT_CANCELED, Intent())
                    finish()
                }, 1000)
            }
        } catch (err: Exception) {
            // Rethrown so that cancelling infoJob in onDestroy simply ends the coroutine instead
            // of showing a snackbar and finishing an activity that is already being destroyed.
            if (err is CancellationException) throw err
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
            err.printStackTrace()
            Handler().postDelayed({
                setResult(Activity.RESULT_CANCELED, Intent())
                finish()
            }, 1000)
        }
    }

    /**
     * Called from onCreate and again after a successful edit; each call rebinds the adapter and
     * starts a fresh load.
     */
    private fun drawScreen() {
        // The adapter receives the shared itemsCategoryList before any data arrives; it starts
        // empty and is filled later by setProducts.
        mAdapter.ProductsAdapter(itemsCategoryList, this, false, false, "MOSAICO", "DELETE_ITEM", true)
        findViewById<RecyclerView>(R.id.rvCatalogue)?.setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.rvCatalogue)?.layoutManager = GridLayoutManager(this, 2)
        findViewById<RecyclerView>(R.id.rvCatalogue)?.isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.rvCatalogue)?.adapter = mAdapter

        // Runs on Dispatchers.Main so getInfo can touch views directly while the request's await
        // suspends without blocking the UI thread.
        infoJob = GlobalScope.launch(Dispatchers.Main) { getInfo() }
    }

    /**
     * Rebuilds itemsCategoryList from products, one ItemsCategories per product, and then pushes
     * it to the adapter. Any exception stops the loop and skips setItemList, and it is only
     * printed.
     */
    private fun setProducts() {
        try {
            val picturesBaseUrl = getString(R.string.picturesBaseUrl)
            var discount = 0.0
            var photoDesc: String
            var win = ""

            itemsCategoryList.clear()

            for (item in products) {
                // win is the item's blue points win when they are active, otherwise empty.
                win = if (item.bluePoints?.status == true) item.bluePoints!!.win!! else ""

                // For example, a price of 500.0 and a savingPrice of 450.0 give a discount of
                // 50.0, which is passed on as the string "50.0".
                discount = item.price - item.savingPrice

                val photoList = arrayListOf<ItemPhotos>()
                if (item.photos?.isNotEmpty() == true)
                    photoList.addAll(item.photos!!)

                // Only the first photo is used, and its description is appended to picturesBaseUrl
                // as the image path; a product with no photos gets the bare base URL.
                photoDesc = if (photoList.isNotEmpty()) photoList[0].description.toString() else ""

                itemsCategoryList.add(
                    ItemsCategories(
                        item.percentagePrice,
                        false,
                        "$picturesBaseUrl$photoDesc",
                        item.brand?.name ?: "",
                        item.name,
                        item.code,
                        item.partialityPrice.toString(),
                        discount.toString(),
                        item.price.toString(),
                        item.creditPrice.toString(),
                        item.partiality,
                        item.colorCode,
                        null,
                        item.shortDescription,
                        false,
                        win
                    )
                )
            }
            mAdapter.setItemList(itemsCategoryList)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.main_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        // A missing "catalogName" extra leaves the title null.
        supportActionBar?.title = catalogName
    }

    /**
     * Queues the file with the system DownloadManager and returns at once. The file is saved under
     * fileName in the public Downloads folder over Wi-Fi or mobile data, with a visible progress
     * notification.
     */
    private fun startDownloading(url: String, fileName: String?) {
        Snackbar.make(findViewById(android.R.id.content), "Descargando catálogo", Snackbar.LENGTH_SHORT).show()

        val request = DownloadManager.Request(Uri.parse(url))
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
        request.setTitle("Descargando")
        request.setDescription(fileName)
        request.allowScanningByMediaScanner()
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)

        val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        manager.enqueue(request)
    }

    private fun shareProduct() {
        try {
            // Same endpoint as the download and copy-link actions, so the shared text carries the
            // catalog's PDF link.
            val link = "${getString(R.string.apiUrl)}/api/catalogs/$uuid/download"
            val message = "Catálogo: $catalogName.pdf \n\n$link"

            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_TEXT, message)
            sendIntent.type = "text/plain"
            startActivity(Intent.createChooser(sendIntent, "Compartir catálogo"))
        } catch (err: Exception) {
            err.printStackTrace()
        }
    }

    /**
     * On the first call this inflates the confirm layout, sets its texts and wires its buttons.
     * Accept dismisses the dialog and starts deleteCatalog on the main thread, and Cancel only
     * dismisses it.
     */
    private fun showDeleteCatalogDialog() {
        if (confirmDialog == null) {
            val alertDialog = android.app.AlertDialog.Builder(this)

            val dialogView = layoutInflater.inflate(R.layout.dialog_confirm_basic, null)
            alertDialog.setView(dialogView)

            val tvAction = dialogView.findViewById<TextView>(R.id.tvAction)
            val tvQuestion = dialogView.findViewById<TextView>(R.id.tvQuestion)

            val btnAccept = dialogView.findViewById<Button>(R.id.btnAccept)
            val btnCancel = dialogView.findViewById<Button>(R.id.btnCancel)

            confirmDialog = alertDialog.create()

            btnAccept?.setOnClickListener {
                confirmDialog!!.dismiss()
                GlobalScope.launch(Dispatchers.Main) { deleteCatalog() }
            }

            btnCancel?.setOnClickListener {
                confirmDialog!!.dismiss()
            }

            tvAction?.text = "¿Desea eliminar el catálogo?"
            tvQuestion?.text = "Al eliminar el catálogo dejará de estar disponible para generar los archivos PDF"
            btnAccept?.text = "Eliminar"
            btnCancel?.text = "Cancelar"
        }
        confirmDialog?.show()
    }

    /**
     * Inflates the catalog menu and tints every icon in the navMenu submenu with colorBlueDark. If
     * that item has no submenu, the menu is shown untinted.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.catalog_detail_menu, menu)
        val navView = menu.findItem(R.id.navMenu)
        val subMenu = navView.subMenu ?: return true

        val size = subMenu.size()
        if (size > 0)
            for (i in 0 until size) {
                val item2 = subMenu.getItem(i)
                val drawable = item2.icon
                if (drawable != null) {
                    // mutate keeps the color filter on this icon instance instead of on drawable
                    // state that may be shared with other users of the same resource.
                    drawable.mutate()
                    drawable.setColorFilter(resources.getColor(R.color.colorBlueDark), PorterDuff.Mode.SRC_ATOP)
                }
            }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.navEdit -> {
                // The edit action is consumed but does nothing until the detail has loaded,
                // because the editor needs its name, id and configs.
                if (catalogDetail == null) return true
                val intent = Intent(this, NewCatalogActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtra("catalogName", catalogDetail!!.name)
                intent.putExtra("catalogId", catalogDetail!!._id)
                // configs are serialized with Gson so they fit in a string extra.
                intent.putExtra("catalogConfigs", Gson().toJson(catalogDetail!!.configs))
                startActivityForResult(intent, EDIT_CATALOG)
                true
            }
            R.id.navShare -> {
                shareProduct()
                true
            }
            R.id.navDownloadPDF -> {
                // When permission is missing, the download is not started here; it continues in
                // onRequestPermissionsResult under CREATE_FILE once the user grants it.
                if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    requestPermissions(arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), CREATE_FILE)
                } else {
                    startDownloading("${getString(R.string.apiUrl)}/api/catalogs/$uuid/download", "$catalogName.pdf")
                }
                true
            }
            R.id.navCopyLink -> {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                Snackbar.make(findViewById(android.R.id.content), "Link copiado al portapapeles.", Snackbar.LENGTH_SHORT).show()
                val clip = ClipData.newPlainText("", "${getString(R.string.apiUrl)}/api/catalogs/$uuid/download")
                clipboard.setPrimaryClip(clip)
                true
            }
            R.id.navDelete -> {
                showDeleteCatalogDialog()
                true
            }
            // Same result logic as onBackPressed, so the toolbar arrow and the back key report
            // changes alike.
            android.R.id.home -> {
                val intent = Intent()
                if (somethingChanged)
                    setResult(Activity.RESULT_OK, intent)
                else
                    setResult(Activity.RESULT_CANCELED, intent)
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Deletes the whole catalog. If the server confirms, RESULT_OK is returned and the screen
     * finishes; if not, a transaction error is shown. The progress bar is hidden on every path.
     */
    suspend fun deleteCatalog() {
        try {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressBar)?.bringToFront()

            val response = retrofitClient.deleteCatalogue(uuid!!).await()

            if (response.deleted) {
                setResult(Activity.RESULT_OK, Intent())
                finish()
            } else {
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.transactionError), Snackbar.LENGTH_SHORT).show()
            }
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        } catch (err: Exception) {
            err.printStackTrace()
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        }
    }

    // Option 1 opens the product detail, option 2 removes the product from the catalog
    override fun onItemsCategoriesClick(itemsCategories: ItemsCategories, option: Int) {
        // Option values other than 1 and 2 are ignored.
        when (option) {
            1 -> {
                val intent = Intent(this, ProductDetailActivity::class.java)
                intent.putExtra("itemSKU", itemsCategories.itemSKU)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }
            2 -> {
                GlobalScope.launch(Dispatchers.Main) {
                    try {
                        // Removes one product on the server, identified by the catalog uuid and
                        // the item's itemSKU.
                        val response = retrofitClient.deleteCatalogueProduct(uuid!!, itemsCategories.itemSKU).await()

                        if (response.deleted) {
                            // The item leaves the grid only after the server confirms, and the
                            // flag makes the caller receive RESULT_OK.
                            somethingChanged = true
                            mAdapter.deleteItem(itemsCategories)
                        } else {
                            Snackbar.make(findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
                        }
                    } catch (err: Exception) {
                        err.printStackTrace()
                        Snackbar.make(findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            CREATE_FILE -> {
                // grantResults can be empty when the permission request is interrupted, so the
                // size is checked before reading index 0.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startDownloading("${getString(R.string.apiUrl)}/api/catalogs/$uuid/download", "$catalogName.pdf")
                else
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.permissionReadCellphone), Snackbar.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The result is set before super.onBackPressed(), because that call finishes the activity and
     * the result has to be in place first.
     */
    override fun onBackPressed() {
        val intent = Intent()
        if (somethingChanged)
            setResult(Activity.RESULT_OK, intent)
        else
            setResult(Activity.RESULT_CANCELED, intent)

        super.onBackPressed()
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful return from the editor counts as a change; it then reloads the catalog
        // through drawScreen.
        if (requestCode == EDIT_CATALOG && resultCode == Activity.RESULT_OK) {
            somethingChanged = true
            drawScreen()
        }
    }

    override fun onDestroy() {
        // Cancelling the load here stops getInfo before the activity's views go away.
        infoJob?.cancel()
        super.onDestroy()
    }
}
