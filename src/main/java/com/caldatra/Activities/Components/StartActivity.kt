/*
 * Hosts the start screen: bottom-navigation tabs swap fragments in nav_host_fragment, a toolbar
 * field searches products, a header line shows the delivery location, and badges show the cart
 * count. onCreate sets up the session, toolbar and tab listener, then opens either the product
 * list (goShopping) or the dashboard, depending on an intent extra. Each menu preparation inflates
 * either the stores-map menu or the shopping menu, depending on navStore, which the tab listener
 * sets. Searches of more than three characters add a SearchProductsFragment on the back stack and
 * pass later queries to it. The setLocation overloads and getInfoCart call the network service and
 * write the results into views and the session.
 */
package com.caldatra.Activities.Components

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.transition.TransitionManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment

import com.ixtetec.Activities.Shopping.ReDesign.ShoppingBagActivity
import com.ixtetec.Fragments.ReDesign.CategoryExplorer.ProductListFragment
import com.ixtetec.Fragments.ReDesign.Home.DashboardFragment
import com.caldatra.R
import com.caldatra.Activities.Stores.StoresActivity
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Fragments.Account.AccountFragment
import com.caldatra.Fragments.Categories.CategoriesFragment
import com.caldatra.Fragments.Categories.SubcategoriesFragment
import com.caldatra.Fragments.Stores.StoresFragment
import com.caldatra.Fragments.Toolbar.SearchProductsFragment
import com.caldatra.Network.AdminServices
import com.caldatra.Network.LocationResponse
import com.caldatra.Network.ProductsCart
import com.caldatra.Network.RetrofitClient
import com.caldatra.Utils.Session
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar

import java.util.Locale

import kotlinx.android.synthetic.main.activity_start.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * onCreate dereferences intent.extras with !!, so the activity must be started with an extras
 * bundle. A missing goShopping or withOffers key reads as false.
 */
class StartActivity : AppCompatActivity() {
    /**
     * Request code for every ShoppingBagActivity launch, from both the toolbar cart image and the
     * menu cart button. onActivityResult calls goShopping only for this code with RESULT_OK.
     */
    private val REQUEST_SHOPPING_CART = 100
    /**
     * Holds the bottom-navigation item that changeFragment last checked.
     */
    private var lastItem: MenuItem? = null
    private var session = Session()
    private var mFirebaseAnalytics = AppFirebaseAnalytics()
    /**
     * Cart badge inside the shopping menu's cart action view. It stays null until a menu
     * preparation finds that view, so every write to it uses a safe call.
     */
    private var badge: TextView? = null
    /**
     * Read from the intent in onCreate and copied into the product list's bundle by goShopping,
     * which then resets it. Only the first goShopping call can carry true.
     */
    private var withOffers = false
    /**
     * Replaced by the server's product list in getInfoCart, so it can become null after a
     * response.
     */
    private var items: MutableList<ProductsCart>? = mutableListOf()
    /**
     * When the intent sets this, onCreate opens the product list instead of the dashboard.
     */
    private var goShopping = false
    private var navStore = false
    /**
     * While false, the toolbar watcher skips the next text change and sets this back to true.
     * goShopping clears it before blanking the field, so that blanking is not treated as a search.
     */
    private var entrySearch = true
    /**
     * The toolbar field's watcher. Each menu preparation removes the one before adding its own, so
     * a keystroke runs a single watcher.
     */
    private var searchWatcher: TextWatcher? = null
    /**
     * Tab index: 0 home, 1 categories, 2 stores, 3 account, 4 the product list (nav_sale).
     */
    private var positionFragment = 0
    /**
     * Gets a new fragment instance each time a tab is selected.
     */
    private var selectedFragment: Fragment? = null

    /**
     * changeFragment calls invalidateOptionsMenu for every non-search fragment, so this method
     * runs again after each tab switch and reads navStore at that moment.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        if (navStore){
            menuInflater.inflate(R.menu.menu_stores_map, menu)
            val changeViewMenu = menu.findItem(R.id.nav_changeView)
            // Wraps the title in a span that makes its whole length white.
            val s = SpannableString(changeViewMenu.title.toString())
            s.setSpan(
                ForegroundColorSpan(resources.getColor(R.color.colorWhite)),
                0,
                s.length,
                0
            )
            changeViewMenu.title = s
            // Opens StoresActivity. Returning false leaves the click unconsumed, so normal menu
            // handling still runs, and onOptionsItemSelected passes this id to super.
            changeViewMenu.setOnMenuItemClickListener {
                startActivity(Intent(this, StoresActivity::class.java))
                false
            }
        }else{
            menuInflater.inflate(R.menu.shopping_menu, menu)

            // getting search view of the item.

            val menuSearch = menu.findItem(R.id.nav_search)
            // The cast throws if the action view of nav_search is not a SearchView.
            val searchView:SearchView = MenuItemCompat.getActionView(menuSearch) as SearchView
            searchView.queryHint = getString(R.string.queryHintProducts)
            searchView.background = resources.getDrawable(R.drawable.round_input_search)
            // queryTextChangeListener is a property initialised when the activity is constructed,
            // so it is set before any menu preparation, even though it is declared below.
            searchView.setOnQueryTextListener(queryTextChangeListener)

            // imgClearFilter and tvSearchToolbar belong to the activity layout, not to the menu.
            // Their handlers are attached again on each menu preparation.
            val imgClear: ImageView = findViewById(R.id.imgClearFilter) as ImageView
            val tvSearchToolbar = findViewById<EditText>(R.id.tvSearchToolbar)
            imgClear.setOnClickListener {
                if (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) is SearchProductsFragment){
                    supportFragmentManager.popBackStack()
                }
                // setText runs the watcher while entrySearch is still true, so its empty-text
                // branch runs. entrySearch then stays false, and the watcher skips the next
                // change.
                tvSearchToolbar.setText("")
                entrySearch = false
            }

            tvSearchToolbar?.removeTextChangedListener(searchWatcher)
            searchWatcher = object : TextWatcher {
                override fun beforeTextChanged(
                    charSequence: CharSequence?,
                    i: Int,
                    i2: Int,
                    i3: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, i: Int, i2: Int, i3: Int) {
                    // The query is upper-cased before anything else. A newline in the text means
                    // Enter was typed, which hands the text to goShopping and ends this change.
                    // Otherwise the text is trimmed before the length checks.
                    var s = s.toString().uppercase(Locale.ROOT)
                    if (s.contains("\n")) {
                        // goShopping reads the field's own text, trimmed, not the upper-cased s.
                        // For example, "shoes\n" becomes the scrSearch value "shoes".
                        goShopping()
                        return
                    } else {
                        s = s.trim()
                    }
                    // When entrySearch is false, this change only re-arms the flag and nothing
                    // else happens.
                    if (entrySearch){
                        if (s.isNotEmpty()) {
                            imgClearFilter.visibility = View.VISIBLE
                        } else {
                            imgClearFilter.visibility = View.GONE
                            if (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) is SearchProductsFragment){
                                supportFragmentManager.popBackStack()
                            }
                        }
                        // At least four characters are needed after trimming. "ABC " trims to
                        // "ABC" (length 3) and does not search, while "ABCD" does.
                        if (s.length > 3){
                            val fragment: Fragment? = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
                            // The first qualifying query adds a search fragment over the current
                            // tab, rather than replacing it, and records a back-stack entry.
                            // popBackStack in the clear paths then removes it.
                            if (fragment !is SearchProductsFragment){
                                val bundle = Bundle()
                                bundle.putString("query", s)
                                val fragSearch = SearchProductsFragment()
                                fragSearch.arguments = bundle
                                val ft = supportFragmentManager.beginTransaction()
                                ft.add(R.id.nav_host_fragment, fragSearch)
                                ft.addToBackStack(null)
                                ft.commit()
                                // The address line is hidden whenever a search starts or
                                // continues. Nothing in this watcher shows it again.
                                addressSelected.visibility = View.GONE
                            }else{
                                addressSelected.visibility = View.GONE
                                GlobalScope.launch(Dispatchers.Main) {
                                    // Later queries go to the existing fragment as upper-cased,
                                    // trimmed text.
                                    fragment.searchProducts(s)
                                }
                            }
                        }
                    }else{
                        entrySearch = true
                    }
                }

                override fun afterTextChanged(editable: Editable?) {
                    if (editable != null){
                        editable.contains("\n")
                    }
                }
            }
            tvSearchToolbar?.addTextChangedListener(searchWatcher)

            // Restyles the SearchView's own close button, magnifier icon and text size (16 sp).
            val searchText: ImageView = searchView.findViewById(R.id.search_close_btn) as ImageView
            searchText.setImageResource(R.drawable.ic_close)

            val searchIcon: ImageView = searchView.findViewById(R.id.search_mag_icon)
            searchIcon.setImageResource(R.drawable.ic_back)
            searchIcon.setImageResource(R.drawable.ic_back)

            searchView.findViewById<TextView>(R.id.search_src_text).textSize = 16.0F

            // shopping cart item with its badge
            val menuItem = menu.findItem(R.id.nav_shoppingcart)
            // The cart action view is hidden, but its button listener and badge are still set up.
            val v = menuItem.actionView as FrameLayout?
            v?.visibility = View.GONE
            if (v != null){
                val btnBell: Button = v.findViewById(R.id.button_bell)
                btnBell.setOnClickListener {
                    val intent = Intent(
                        this,
                        ShoppingBagActivity::class.java
                    )
                    // Same extras as the toolbar cart image in setToolbar: no payment method
                    // selected, id 0.
                    intent.putExtra("paymentMethodSelected",false)
                    intent.putExtra("paymentMethodId",0)
                    startActivityForResult(intent, REQUEST_SHOPPING_CART)
                }
                // Until this runs, getInfoCart can update only badge_textView_sections.
                badge = v.findViewById<TextView>(R.id.badge_textView)
            }
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Applies the same more-than-three-characters rule as the toolbar watcher, but to raw
     * SearchView text: no upper-casing or trimming, and addressSelected is left alone.
     */
    private var queryTextChangeListener: SearchView.OnQueryTextListener =
        object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                if (newText.length > 3){
                    val fragment: Fragment? = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
                    if (fragment !is SearchProductsFragment){
                        val bundle = Bundle()
                        bundle.putString("query", newText)
                        val fragSearch = SearchProductsFragment()
                        fragSearch.arguments = bundle
                        val ft = supportFragmentManager.beginTransaction()
                        ft.add(R.id.nav_host_fragment, fragSearch)
                        ft.addToBackStack(null)
                        ft.commit()
                    }else{
                        GlobalScope.launch(Dispatchers.Main) {
                            fragment.searchProducts(newText)
                        }
                    }
                }
                // Returning false lets the SearchView carry out its default handling as well.
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                // A submit of four or more characters opens or updates the search exactly as a
                // text change does.
                if (query.length > 3){
                    val fragment: Fragment? = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
                    if (fragment !is SearchProductsFragment){
                        val bundle = Bundle()
                        bundle.putString("query", query)
                        val fragSearch = SearchProductsFragment()
                        fragSearch.arguments = bundle
                        val ft = supportFragmentManager.beginTransaction()
                        ft.add(R.id.nav_host_fragment, fragSearch)
                        ft.addToBackStack(null)
                        ft.commit()
                    }else{
                        GlobalScope.launch(Dispatchers.Main) {
                            fragment.searchProducts(query)
                        }
                    }
                }
                return false
            }
        }

    /**
     * nav_search and home are consumed here. Every other id goes to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_search -> {
                val vg = findViewById<View>(R.id.main_toolbar) as ViewGroup
                // Animates the toolbar's layout change while the search view expands.
                TransitionManager.beginDelayedTransition(vg)
                MenuItemCompat.expandActionView(item)
                // Registered after the expand call and again on each selection, replacing the
                // previous listener. Only collapse does work: it pops a search fragment that is on
                // top.
                MenuItemCompat.setOnActionExpandListener(item, object : MenuItemCompat.OnActionExpandListener{
                    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                        return true
                    }

                    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                        val fragment: Fragment? = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
                        if (fragment is SearchProductsFragment){
                            supportFragmentManager.popBackStack()
                        }
                        return true
                    }
                })
                return true
            }
            // The home button is consumed with no action.
            android.R.id.home -> return true
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)
        // session.init runs before every read of session in this method, including getAnalyticsId
        // on the next line.
        session.init(this)
        mFirebaseAnalytics.init(this, session.getAnalyticsId(), "Inicio")

        // This first cart fetch can finish before any menu preparation, when badge is still null.
        // In that case only badge_textView_sections is updated.
        GlobalScope.launch(Dispatchers.Main) {
            getInfoCart()
        }
        // A marquee TextView scrolls only while it is selected, hence isSelected = true.
        tvHeadband.ellipsize = TextUtils.TruncateAt.MARQUEE
        tvHeadband.isSelected = true
        setToolbar()
        bottom_navigation.setOnNavigationItemSelectedListener { item ->
            var setFragment = true
            // Only the stores tab sets navStore, so the next menu preparation inflates the
            // stores-map menu there and the shopping menu on every other tab.
            navStore = item.itemId == R.id.nav_stores
            // A tab whose position already matches positionFragment leaves setFragment false, so
            // no replace happens. For example, from home (0), tapping categories sets 1 and
            // replaces, and tapping categories again keeps the current fragment.
            when (item.itemId) {
                R.id.nav_home -> {
                    setFragment = selectedFragment != DashboardFragment()
                    selectedFragment = DashboardFragment()
                    if (positionFragment != 0) {
                        positionFragment = 0
                    }else{
                        setFragment = false
                    }
                }

                R.id.nav_categories -> {
                    setFragment = selectedFragment != CategoriesFragment()
                    selectedFragment = CategoriesFragment()
                    if (positionFragment != 1) {
                        positionFragment = 1
                    }else{
                        setFragment = false
                    }
                }

                R.id.nav_stores -> {
                    setFragment = selectedFragment != StoresFragment()
                    selectedFragment = StoresFragment()
                    if (positionFragment != 2) {
                        positionFragment = 2
                    }else{
                        setFragment = false
                    }
                }

                // nav_sale has no position check, so its setFragment comes only from the
                // comparison above it.
                R.id.nav_sale -> {
                    setFragment = selectedFragment != ProductListFragment()
                    selectedFragment = ProductListFragment()
                    positionFragment = 4
                }

                R.id.nav_account -> {
                    setFragment = selectedFragment != AccountFragment()
                    selectedFragment = AccountFragment()
                    if (positionFragment != 3) {
                        positionFragment = 3
                    }else{
                        setFragment = false
                    }
                }
            }
            // changeFragment also checks the item and stores it in lastItem.
            if (setFragment){
                selectedFragment?.let { changeFragment(it, item) }
            }
            // The cart count is refreshed on every tab selection, including reselection.
            shoppingCartCount()
            true
        }
        // getBoolean returns false for an absent key, but the !! throws if there are no extras at
        // all.
        goShopping = intent.extras!!.getBoolean("goShopping")
        withOffers = intent.extras!!.getBoolean("withOffers")
        // With no stored zip, the label is hidden and the placeholder text is shown. Otherwise the
        // municipality is looked up in the background.
        if (session.getZipCode().isEmpty()){
            tvDeliveryCity.visibility = View.GONE
            deliveryCity.text = getString(R.string.emptyZipCode)
        }else{
            GlobalScope.launch(Dispatchers.Main) {
                setLocation(session.getZipCode())
            }
        }
        if (goShopping){
            goShopping()
        }else{
            setDefaultFragment()
        }
        // Tapping the delivery line opens the zip-code dialog.
        deliveryCity.setOnClickListener{
            dialogLocation()
        }
    }

    /**
     * Both toolbar views are looked up with nullable casts, so a view missing from the layout just
     * gets no listener.
     */
    fun setToolbar(){
        val toolbar: Toolbar = findViewById(R.id.main_toolbar)
        val imgLogo = toolbar.findViewById(R.id.imgLogo) as ImageView?
        val imgCart = toolbar.findViewById(R.id.imgCart) as ImageView?
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        // With title display off, titles set on the action bar (as goShopping does) are not drawn.
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // The logo returns to the dashboard through setDefaultFragment, which leaves navStore and
        // the menu as they are.
        imgLogo?.setOnClickListener{
            setDefaultFragment()
        }
        imgCart?.setOnClickListener{
            val intent = Intent(
                this,
                ShoppingBagActivity::class.java
            )
            intent.putExtra("paymentMethodSelected",false)
            intent.putExtra("paymentMethodId",0)
            startActivityForResult(intent, REQUEST_SHOPPING_CART)
        }
    }

    /**
     * replace without addToBackStack, so tab switches add no back-stack entries. A null item skips
     * the checked state and lastItem.
     */
    private fun changeFragment(fragment: Fragment, item: MenuItem?) {
        if (fragment !is SearchProductsFragment) {
            invalidateOptionsMenu()
        }
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.nav_host_fragment, fragment)
        transaction.commit()
        if(item != null){
            item.isChecked = true
            lastItem = item
        }
    }

    /**
     * Opens ProductListFragment with the withOffers flag and the trimmed toolbar text, recorded on
     * the back stack. It then resets the search state. Exceptions, for example from a view that is
     * not present, are printed and swallowed.
     */
    private fun goShopping() {
        try {
            val bundle = Bundle()
            bundle.putBoolean("withOffers", withOffers)
            // The toolbar text is read here, before the field is cleared further down.
            bundle.putString("scrSearch", tvSearchToolbar.text.toString().trim())
            val toFragment = ProductListFragment()
            toFragment.arguments = bundle
            // Marks the product-list (sale) bottom-navigation item as checked, even though no tab
            // listener runs.
            val item = bottom_navigation.menu.getItem(2)
            item.isChecked = true
            positionFragment = 4
            supportActionBar?.title = item.title
            val fragmentManager1 = supportFragmentManager
            val fragmentTransaction1 = fragmentManager1.beginTransaction()
            fragmentTransaction1.replace(R.id.nav_host_fragment, toFragment)
            fragmentTransaction1.addToBackStack(null)
            fragmentTransaction1.commit()
            withOffers = false
            // Set before setText(""), so the watcher ignores the clearing change and re-arms
            // entrySearch.
            entrySearch = false
            tvSearchToolbar.setText("")
            imgClearFilter.visibility = View.GONE
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Checks the first navigation item, resets positionFragment to 0 and replaces the host with a
     * new DashboardFragment, without a back-stack entry or a menu refresh.
     */
    private fun setDefaultFragment() {
        try {
            val item = bottom_navigation.menu.getItem(0)
            if (item != null) {
                item.isChecked = true
            }
            positionFragment = 0
            val searchComp = DashboardFragment()
            val fragmentManager = supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.nav_host_fragment, searchComp)
            fragmentTransaction.commit()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        returnedIntent: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, returnedIntent)
        // Only a successful return from the shopping bag opens the product list. Any result, with
        // any code, refreshes the cart count.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                REQUEST_SHOPPING_CART -> {
                    goShopping()
                }
            }
        }
        shoppingCartCount()
    }

    /**
     * Runs getInfoCart in a coroutine on the main dispatcher, so its view updates happen on the UI
     * thread.
     */
    private fun shoppingCartCount() {
        GlobalScope.launch(Dispatchers.Main) {
            getInfoCart()
        }
    }

    private fun dialogLocation(){
        val dialogBuilder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_confirm_zip_code, null)
        dialogBuilder.setView(dialogView)

        val tvConfirmZipCode = dialogView.findViewById<EditText>(R.id.tvConfirmZipCode)
        val tvState = dialogView.findViewById<EditText>(R.id.etState)
        val tvCity = dialogView.findViewById<EditText>(R.id.etCity)
        val containerMunicipality = dialogView.findViewById<LinearLayout>(R.id.cointainerMunicipality)
        // A lookup runs when the field holds exactly five characters, or when five characters
        // arrive in one change. Typing "1234" clears state and city, and the fifth digit triggers
        // setLocation. Pasting five digits after an existing "9" also looks up, with six
        // characters.
        tvConfirmZipCode.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if(s!!.length!=5 && count!=5){
                    tvState.setText("")
                    tvCity.setText("")
                }else{
                    GlobalScope.launch(Dispatchers.Main) {
                        setLocation(s.toString(), tvState, tvCity, containerMunicipality)
                    }
                }
            }
        })
        // setText fires the watcher, so a stored five-character zip is looked up as soon as the
        // dialog is built. The !! throws if getZipCode returns null.
        tvConfirmZipCode.setText(this.session.getZipCode()!!)

        val cancelButton = dialogView.findViewById<Button>(R.id.buttonCancel)
        val deleteButton = dialogView.findViewById<Button>(R.id.buttonContinue)
        val b = dialogBuilder.create()
        // buttonCancel is the one that validates and saves. It needs a zip or a city. With a city,
        // it writes "city (zip)" to the header and stores both values in the session. With only a
        // zip, it shows the placeholder and leaves the session unchanged.
        cancelButton.setOnClickListener{
            // If both fields are empty, the snackbar is shown and the dialog stays open.
            if (tvConfirmZipCode.text.isNullOrEmpty() && tvCity.text.isNullOrEmpty()){
                Snackbar.make(
                    findViewById(android.R.id.content),
                    "Es necesario ingresar una código postal",
                    Snackbar.LENGTH_SHORT
                ).show()
            }else{
                if (!tvCity.text.isNullOrEmpty()){
                    tvDeliveryCity.visibility = View.VISIBLE
                    // For example, city "Centro" and zip " 12345 " give "Centro (12345)".
                    val text = tvCity.text.toString() + " (" + tvConfirmZipCode.text.toString().trim() + ")"
                    deliveryCity.text = text
                    this.session.setZipCode(tvConfirmZipCode.text.toString().trim())
                    this.session.setMunicipalityName(tvCity.text.toString())
                }else{
                    deliveryCity.text = getString(R.string.emptyZipCode)
                }
                b.dismiss()
            }
        }
        // buttonContinue closes the dialog without saving anything.
        deleteButton.setOnClickListener{
            b.dismiss()
        }
        b.show()
    }

    /**
     * Looks up the zip and, if the list is not empty, writes the first municipality to the header
     * and to the session. A null, non-numeric or network-failing zip throws inside the try, which
     * prints the error and leaves the header unchanged.
     */
    private suspend fun setLocation(zipCode: String?){
        try {
            val itemList: List<LocationResponse>
            // toInt drops leading zeros. "01234" is queried and shown as 1234, while the session
            // receives zipCode as passed, untrimmed.
            val zip = zipCode!!.trim().toInt()
            // The JSON filter string matches on zip and asks for state, municipality and type to
            // be included. It is passed to getLocations as one string.
            val newUrl = "{\"where\": {\"zip\": \"" + zip + "\"}, \"include\": [ \"state\", \"municipality\",\"type\"]}"
            val response = RetrofitClient.buildService(AdminServices::class.java, this)
                .getLocations(newUrl).await()
            itemList = response
            if(itemList.isNotEmpty()){
                tvDeliveryCity.visibility = View.VISIBLE
                // A result without a municipality throws here, and the catch leaves the header as
                // it was.
                val nameMunicipality = itemList[0].municipality!!.name
                val text = "$nameMunicipality ($zip)"
                deliveryCity.text = text
                this.session.setZipCode(zipCode)
                this.session.setMunicipalityName(itemList[0].municipality!!.name)
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Dialog-side lookup. It only fills the state and city fields from the first result and shows
     * the municipality container. Saving to the session happens later, in the buttonCancel
     * handler.
     */
    suspend fun setLocation(zipCode: String?, etState: EditText, etCity: EditText, cointainerMunicipality: LinearLayout){
        try {
            val zip = zipCode!!.trim().toInt()
            val newUrl = "{\"where\": {\"zip\": \"" + zip + "\"}, \"include\": [ \"state\", \"municipality\",\"type\"]}"
            val response = RetrofitClient.buildService(AdminServices::class.java, this)
                .getLocations(newUrl).await()
            val items = response
            // An empty result leaves the fields as they are, possibly just cleared by the watcher.
            if(items.isNotEmpty()){
                cointainerMunicipality.visibility = View.VISIBLE
                etState.setText(items[0].state!!.name)
                etCity.setText(items[0].municipality!!.name)
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Back steps through fragment-specific states first. super.onBackPressed, or popBackStack,
     * runs only when back-stack entries exist, so on a root tab back does nothing.
     */
    override fun onBackPressed() {
        val currentFragment: Fragment? = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
        if (currentFragment != null) {
            when {
                currentFragment is ProductListFragment -> {
                    // ProductListFragment back order: close the open filters, else scroll to the
                    // top, else go up one category, and only when no categories are left pop the
                    // back stack.
                    if (currentFragment.filterVisible){
                        currentFragment.view!!.findViewById<RelativeLayout>(R.id.containerFilters).visibility = View.GONE
                        currentFragment.filterVisible = false
                    }else{
                        if (currentFragment.itsUp){
                            // categories acts as a stack. With [a, b], back sets categoryId to b,
                            // leaves [a] and reloads. The next back uses a, and the one after that
                            // pops.
                            if (currentFragment.categories.size > 0){
                                val size = currentFragment.categories.size
                                val lastPosition = currentFragment.categories.size - 1
                                val itemCategory = currentFragment.categories.get(lastPosition)
                                currentFragment.categoryId = itemCategory
                                currentFragment.categories.removeAt(lastPosition)
                                currentFragment.reload()
                            }else{
                                if (supportFragmentManager.backStackEntryCount > 0) {
                                    supportFragmentManager.popBackStack()
                                }
                            }
                        }else{
                            // post delays the scroll until the view has processed pending layout.
                            // itsUp is set only when the posted block runs. The !! throws if the
                            // fragment has no view.
                            currentFragment.view?.findViewById<NestedScrollView>(R.id.nsvCategoryExplorer)!!.post {
                                currentFragment.view?.findViewById<NestedScrollView>(R.id.nsvCategoryExplorer)?.fullScroll(View.FOCUS_UP)
                                currentFragment.itsUp = true
                            }
                        }
                    }
                }
                currentFragment is SubcategoriesFragment -> {
                    // When mAdapter.validateHideGroup is true, back calls changeHideGroup instead
                    // of navigating.
                    if (currentFragment.mAdapter.validateHideGroup){
                        currentFragment.mAdapter.changeHideGroup()
                    }else{
                        if (supportFragmentManager.backStackEntryCount > 0) {
                            super.onBackPressed()
                        }
                    }
                }
                else -> {
                    if (supportFragmentManager.backStackEntryCount > 0) {
                        super.onBackPressed()
                    }
                }
            }
        }
    }

    /**
     * Fetches the cart and shows both badges with totalProducts when products exist. An empty or
     * null product list, or an exception, hides both badges. A null response hides only badge.
     */
    private suspend fun getInfoCart(){
        try {
            // Cleared before the request. On failure the list stays empty and the badges are
            // hidden.
            items?.clear()
            val response = RetrofitClient.buildService(AdminServices::class.java, this)
                .getShoppingCart().await()
            if (response != null){
                // items can become null here, which the null check below treats like an empty
                // cart.
                items = response.products
                if (items != null && items!!.isNotEmpty()) {
                    badge?.visibility = View.VISIBLE
                    findViewById<TextView>(R.id.badge_textView_sections)?.visibility = View.VISIBLE
                    // A null totalProducts throws here, and the catch hides both badges.
                    badge?.text = response.totalProducts!!.trim()
                    findViewById<TextView>(R.id.badge_textView_sections)?.text =
                        response.totalProducts!!.trim()
                }else{
                    badge?.visibility = View.GONE
                    findViewById<TextView>(R.id.badge_textView_sections)?.visibility = View.GONE
                }
            }else{
                badge?.visibility = View.GONE
            }
        }catch (e: Exception){
            badge?.visibility = View.GONE
            findViewById<TextView>(R.id.badge_textView_sections)?.visibility = View.GONE
            e.printStackTrace()
        }
    }
}
