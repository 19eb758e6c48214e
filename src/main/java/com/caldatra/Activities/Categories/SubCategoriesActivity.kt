/*
 * Shows the child nodes of a menu category, received as JSON in the intent, in an expandable list,
 * and keeps a toolbar cart badge in step with the server's shopping cart. onCreate reads the
 * extras, fills the adapter and sets up the toolbar, while a main-thread coroutine fetches the
 * cart. onCreateOptionsMenu later wires the search view and cart button and captures the badge
 * view that getInfoCart updates. Typing three or more characters swaps the list for a search
 * fragment, and collapsing the search item swaps it back. Returning from the cart or product
 * detail screen fetches the cart again.
 */
package com.caldatra.Activities.Categories

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.transition.TransitionManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat
import com.ixtetec.Activities.Products.ProductDetailActivity
import com.caldatra.Activities.Shopping.ShoppingCartActivity
import com.caldatra.Adapters.SubNodesExpandableAdapter
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Fragments.Toolbar.SearchProductsFragment
import com.caldatra.Interfaces.OnCategorieClick
import com.caldatra.Interfaces.OnSearchFilterClick
import com.caldatra.Network.AdminServices
import com.caldatra.Network.CategoryItemResponse
import com.caldatra.Network.MenuResponse
import com.caldatra.Network.ProductsCart
import com.caldatra.Network.RetrofitClient
import com.caldatra.R
import com.caldatra.Utils.Session
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SubCategoriesActivity : AppCompatActivity(), OnCategorieClick, OnSearchFilterClick {

    /**
     * Request code for both the cart and product detail screens; onActivityResult refreshes the
     * cart without checking which one returned.
     */
    private val REQUEST_SHOPPING_CART = 105

    private val mAdapter = SubNodesExpandableAdapter()
    private var categoryId: String? = null
    private var categoryDescription: String? = null
    private var category: MenuResponse? = null
    private var searchFragment: SearchProductsFragment? = null
    /**
     * Holds the latest search text of at least three characters.
     */
    private var lastQuery: String? = null
    /**
     * Cart lines from the last fetch. onCreateOptionsMenu shows their count on the badge, whereas
     * getInfoCart shows the server's totalProducts string.
     */
    private var items: MutableList<ProductsCart> = mutableListOf()
    /**
     * Shopping cart badge
     */
    private var badge: TextView? = null
    private val session = Session()
    private var mFirebaseAnalytics = AppFirebaseAnalytics()

    public override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sub_categories)

        val extras = intent.extras
        session.init(this)
        mFirebaseAnalytics.init(this, session.getAnalyticsId(), "Subcategorias")

        // The badge may still be null when this fetch finishes. The safe calls then skip the
        // update, and onCreateOptionsMenu sets the badge from items when it runs.
        GlobalScope.launch(Dispatchers.Main) {
            getInfoCart()
        }

        categoryId = extras?.getString("categoryId")
        categoryDescription = extras?.getString("categoryDescription")
        // A missing "category" extra gives a null JSON string, which Gson turns into null, so
        // setInfo then builds an empty list.
        category = Gson().fromJson<MenuResponse>(
            extras?.getString("category"),
            object : TypeToken<MenuResponse>() {

            }.type
        )

        setInfo()
        setToolbar()
    }

    private fun setToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.main_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        // The title comes from the categoryDescription extra and is null if that extra is absent.
        supportActionBar?.title = categoryDescription
    }

    /**
     * Get Shopping cart
     */
    private suspend fun getInfoCart() {
        // The outer catch handles a failure to build the service or to await the call, and hides
        // the badge. The inner catch handles the cast or the totalProducts check throwing, and
        // leaves the badge untouched.
        try {
            // Cleared first, so a failed fetch leaves an empty list and a later
            // onCreateOptionsMenu hides the badge.
            items.clear()
            val service =
                RetrofitClient.buildService(
                    AdminServices::class.java,
                    this
                )
            val response = service.getShoppingCart().await()
            try {
                if (response != null) {
                    // A null products value makes this cast throw into the inner catch, and items
                    // stays empty.
                    this.items = response.products as MutableList<ProductsCart>

                    if (this.items.isNullOrEmpty()) {
                        badge?.visibility = View.INVISIBLE
                    } else {
                        badge?.visibility = View.VISIBLE
                        // The badge shows the server's total, trimmed, so " 3 " is shown as "3".
                        badge?.text = response.totalProducts!!.trim()
                    }
                } else {
                    badge?.visibility = View.INVISIBLE
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            badge?.visibility = View.INVISIBLE
        }
    }

    /**
     * Only first-level nodes that have children become group headers, each paired by index with
     * its child list. For example, nodes A with two children, B with none and C with one give
     * headers [A, C] and children [[a1, a2], [c1]].
     */
    private fun setInfo() {
        val listDataHeader = ArrayList<MenuResponse>()
        val listChildData = ArrayList<List<MenuResponse>>()
        category?.subNodes?.let {
            for (node in it) {
                if (node.subNodes.size > 0) {
                    listDataHeader.add(node)
                    listChildData.add(node.subNodes)
                }
            }
        }
        // The adapter gets the list view, the two index-aligned lists and this activity before it
        // is attached to the list.
        mAdapter.SubNodesExpandableAdapter(this, findViewById<ExpandableListView>(R.id.listSubNodes), listDataHeader, (listChildData), this)
        findViewById<ExpandableListView>(R.id.listSubNodes).setAdapter(mAdapter)
    }

    override fun expand(selected: MenuResponse) {
    }

    override fun collapsed() {
    }

    /*
     * Event selected subnode
     */
    override fun onCategorieClick(categories: MenuResponse) {
    }

    override fun advance(category: MenuResponse) {
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle Toolbar item clicks here.
        val id = item.itemId

        // The Up button returns RESULT_OK to the caller and closes this screen.
        if (id == android.R.id.home) {
            setResult(Activity.RESULT_OK)
            finish()
            return true
        }

        // Each tap on the search item expands it and sets the expand listener again, which
        // replaces any earlier one.
        if (id == R.id.nav_search) {
            TransitionManager.beginDelayedTransition(findViewById<View>(R.id.main_toolbar) as ViewGroup)
            MenuItemCompat.expandActionView(item)

            MenuItemCompat.setOnActionExpandListener(item,
                object : MenuItemCompat.OnActionExpandListener {
                    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                        return true // Return true to expand the action view
                    }

                    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                        // Dropping the reference lets the next qualifying query open a fresh
                        // fragment. The list is shown again and the fragment container is hidden.
                        if (null != searchFragment) {
                            searchFragment = null
                            findViewById<ExpandableListView>(R.id.listSubNodes)?.visibility = View.VISIBLE
                            findViewById<FrameLayout>(R.id.content_main)?.visibility = View.GONE
                        }
                        // Returning true lets the action view collapse.
                        return true
                    }
                })
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Replaces whatever content_main holds with a new search fragment. It is called only while
     * searchFragment is null, so one fragment is created per search session.
     */
    private fun openSearchFragment() {
        try {
            searchFragment =
                SearchProductsFragment()
            val fragmentManager =
                supportFragmentManager.beginTransaction()
            fragmentManager.replace(R.id.content_main, searchFragment!!)
                .commit()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private val queryTextChangeListener: SearchView.OnQueryTextListener =
        object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false leaves submit handling to the SearchView's default behaviour.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Text shorter than three characters changes nothing. For example, "ab" keeps the
                // list visible, while "abc" records the query, opens the fragment if there is
                // none, and swaps the visibility of the two views.
                if (newText.length >= 3) {
                    lastQuery = newText
                    if (null == searchFragment) {
                        openSearchFragment()
                    }
                    findViewById<ExpandableListView>(R.id.listSubNodes)?.visibility = View.GONE
                    findViewById<FrameLayout>(R.id.content_main)?.visibility = View.VISIBLE
                    GlobalScope.launch(Dispatchers.Main) {
                    }
                }
                return false
            }
        }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.shopping_menu, menu)
        val item = menu.findItem(R.id.nav_search)
        // The search item's action view is expected to be an AppCompat SearchView, or this cast
        // throws.
        val searchView = MenuItemCompat.getActionView(item) as SearchView

        searchView.queryHint = getString(R.string.queryHintProducts)
        searchView.background = getResources().getDrawable(R.drawable.round_input_bordergray);
        searchView.setOnQueryTextListener(queryTextChangeListener)
        val closeButton =
            searchView.findViewById(R.id.search_close_btn) as ImageView
        closeButton.setImageResource(R.drawable.ic_close)

        // Back icon
        val searchIcon =
            searchView.findViewById(R.id.search_mag_icon) as ImageView
        // The magnifier icon inside the search view is replaced by a back arrow.
        searchIcon.setImageResource(R.drawable.ic_back)

        val searchViewText =
            searchView.findViewById(R.id.search_src_text) as TextView
        searchViewText.textSize = 16f

        val menuItem: MenuItem = menu.findItem(R.id.nav_shoppingcart)
        val actionView = menuItem.actionView as FrameLayout?

        if (null != actionView) {
            val counterButton: Button =
                actionView.findViewById(R.id.button_bell) as Button
            counterButton.setOnClickListener {
                val intent = Intent(this, ShoppingCartActivity::class.java)
                // The cart opens with paymentMethodSelected false and paymentMethodId 0, and
                // reports back under REQUEST_SHOPPING_CART.
                intent.putExtra("paymentMethodSelected", false)
                intent.putExtra("paymentMethodId", 0)
                startActivityForResult(intent, REQUEST_SHOPPING_CART)
            }

            this.badge = actionView.findViewById(R.id.textinfo_bell) as TextView?
            if (items.isNullOrEmpty()) {
                badge?.visibility = View.INVISIBLE
            } else {
                badge?.visibility = View.VISIBLE
                // The count here is the number of cart lines, not the server total.
                badge?.text = items.size.toString()
            }
        }

        return super.onCreateOptionsMenu(menu)
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any returning screen triggers a cart fetch whatever its request or result code, so the
        // badge is refreshed afterwards.
        GlobalScope.launch(Dispatchers.Main) {
            getInfoCart()
        }
    }

    /**
     * On search item click
     */
    override fun onSearchFilterClick(item: CategoryItemResponse, option: Int) {
        // Product detail is opened with the item's code as the itemSKU extra.
        var i: Intent = Intent(this, ProductDetailActivity::class.java)
        i.putExtra("itemSKU", item.code)
        // With CLEAR_TOP, an existing product detail instance in the task is brought forward, and
        // the activities above it are cleared rather than another one being stacked.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivityForResult(i, REQUEST_SHOPPING_CART)
    }
}
