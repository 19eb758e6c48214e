/*
 * Runs a paged, filterable product grid. Changes to a filter list, the offers flag or the category
 * go through applyFilters, which rebuilds the QueryFilter from scratch and then requests the
 * filter panel for that same query. The query object is shared state: generateQuery replaces it
 * and resets page and lastPage, while addToList reuses it to fetch page + 1 and appends the
 * results only if no newer query replaced it in the meantime. The fragment keeps chosen filters as
 * plain lists of codes or text, but the removable chips come from the checked flags in the
 * server's filter reply. Network work runs in GlobalScope coroutines on Dispatchers.Main, each one
 * awaiting a Retrofit call.
 */
package com.ixtetec.Fragments.ReDesign.CategoryExplorer

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.caldatra.Adapters.SubCategoriesFilterAdapter
import com.caldatra.Clases.ItemsCategories
import com.caldatra.Clases.SelectedFilter
import com.caldatra.Interfaces.OnAttributesFilterClick
import com.caldatra.Interfaces.OnBranchesFilterClick
import com.caldatra.Interfaces.OnBrandsFilterClick
import com.caldatra.Interfaces.OnGendersFilterClick
import com.caldatra.Interfaces.OnItemsCategoriesClick
import com.caldatra.Interfaces.OnPricesFilterClick
import com.caldatra.Interfaces.OnSelectedFilterClick
import com.caldatra.Interfaces.OnSizesFilterClick
import com.caldatra.Interfaces.OnSubCategoriesFilterClick
import com.caldatra.Network.AdminServices
import com.caldatra.Network.AttributesFilter
import com.caldatra.Network.BranchesFilter
import com.caldatra.Network.BrandsFilter
import com.caldatra.Network.GendersFilter
import com.caldatra.Network.GetFiltersRequest
import com.caldatra.Network.PricesFilter
import com.caldatra.Network.QueryFilter
import com.caldatra.Network.RetrofitClient
import com.caldatra.Network.SizesFilter
import com.caldatra.Network.SubCategoriesFilter
import com.caldatra.Network.ZonesFilter
import com.caldatra.R
import com.caldatra.Utils.Utilities
import com.google.gson.Gson
import com.ixtetec.Activities.Products.ProductDetailActivity
import com.ixtetec.Adapters.ReDesign.AttributesFilterAdapterDesign
import com.ixtetec.Adapters.ReDesign.BranchesFilterAdapterDesign
import com.ixtetec.Adapters.ReDesign.BrandsFilterAdapterDesign
import com.ixtetec.Adapters.ReDesign.GendersFilterDesignAdapter
import com.ixtetec.Adapters.ReDesign.PricesFilterAdapterDesign
import com.ixtetec.Adapters.ReDesign.SelectedFilterAdapterDesing
import com.ixtetec.Adapters.ReDesign.SizesFilterAdapterDesign
import com.ixtetec.Adapters.ReDesign.ZonesFilterAdapterDesign
import com.ixtetec.AdaptersNew.ProductsAdapter
import com.ixtetec.Interfaces.OnZonesFilterClick
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The product list (CategoryExplorer): the products the server selects for the arguments it is
 * opened with (categoryId, url, brandCode/brandName, withOffers, scrSearch, breadcrumbs), with the
 * filter panel (containerFilters), the removable selected filters, sorting and paging as the list
 * scrolls. StartActivity's Back closes the panel, scrolls up (itsUp) and steps back through the
 * visited sub-categories (categories) before leaving.
 */
class ProductListFragment : Fragment(), OnItemsCategoriesClick, OnSelectedFilterClick, OnSubCategoriesFilterClick,
    OnBrandsFilterClick, OnSizesFilterClick, OnPricesFilterClick, OnGendersFilterClick, OnAttributesFilterClick,
    OnBranchesFilterClick, OnZonesFilterClick {

    /**
     * Tracks the panel's visibility, but only as changed by btnFilters and btnCloseFilters.
     */
    var filterVisible = false
    /**
     * True only while the scroll view sits at scrollY 0; reload also sets it back to true.
     */
    var itsUp = true
    /** Category ids visited before the current one, the last on top. */
    var categories: MutableList<String> = mutableListOf()
    /**
     * A null or empty value sends no category (c = null) in the query.
     */
    var categoryId: String? = null

    /**
     * Sent as the page length l. A reply shorter than this marks the last page; for example, 13
     * items out of 20 stops paging.
     */
    private val PAGE_SIZE = 20
    /**
     * A null or empty url, like scrSearch, is sent as null.
     */
    private var url: String? = null
    private var brandName = ""
    private var breadcrumbs: ArrayList<String>? = null
    private var scrSearch: String? = null
    private var withOffers = false
    /**
     * Null means no explicit order, which is also what the first sort option restores.
     */
    private var orderBy: String? = null
    /**
     * Chosen filter values as sent to the server: brand codes as text, genders as int codes, and
     * prices as "min-max" strings. An empty list is sent as null.
     */
    private val brands = mutableListOf<String>()
    private val sizes = mutableListOf<String>()
    private val prices = mutableListOf<String>()
    private val genders = mutableListOf<Int>()
    private val attributes = mutableListOf<String>()
    private val branches = mutableListOf<String>()
    private val zones = mutableListOf<String>()

    /**
     * Replaced wholesale by generateQuery; addToList changes its pg field and compares identity to
     * detect a replaced query.
     */
    private var query = QueryFilter()
    private var page = 1
    private var lastPage = false
    /**
     * Guards addToList so that only one next-page request runs at a time.
     */
    private var loading = false

    /**
     * Created with the fragment, so the same adapter objects are reattached if the view is
     * recreated.
     */
    private val productsAdapter = ProductsAdapter()
    private val selectedAdapter = SelectedFilterAdapterDesing()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The sale tab (StartActivity's nav_sale) opens the list without arguments: the offers.
        withOffers = arguments?.getBoolean("withOffers") ?: true
        // withOffers is true only when there is no bundle at all; a bundle that lacks the key
        // gives false, because getBoolean defaults to false.
        arguments?.let {
            categoryId = it.getString("categoryId")
            url = it.getString("url")
            val brandCode = it.getString("brandCode")
            // A brand argument starts the list already filtered to that brand code; a null or
            // empty value adds nothing.
            if (!brandCode.isNullOrEmpty()) brands.add(brandCode)
            brandName = it.getString("brandName") ?: ""
            breadcrumbs = it.getStringArrayList("breadcrumbs")
            scrSearch = it.getString("scrSearch")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_product_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The first match wins: brandName, then the breadcrumbs joined (for example, [A, B] gives
        // "A / B"), then the quoted search text, then Ofertas, then Productos.
        view.findViewById<TextView>(R.id.tvListTitle).text =
            if (brandName.isNotEmpty()) brandName
            else if (!breadcrumbs.isNullOrEmpty()) breadcrumbs!!.joinToString(" / ")
            else if (!scrSearch.isNullOrEmpty()) "\"$scrSearch\""
            else if (withOffers) "Ofertas"
            else "Productos"

        // The grid starts empty; generateQuery fills it and addToList appends to it.
        productsAdapter.ProductsAdapter(ArrayList(), this, false, false, "MOSAICO", "", true)
        val rvProducts = view.findViewById<RecyclerView>(R.id.rvProducts)
        rvProducts.layoutManager = GridLayoutManager(requireContext(), 2)
        // Nested scrolling is off so the outer NestedScrollView does the scrolling, and its
        // listener below sees the list reach its end.
        rvProducts.isNestedScrollingEnabled = false
        rvProducts.adapter = productsAdapter

        // All eight filter lists are vertical and also leave scrolling to the outer view.
        for (id in listOf(R.id.rvSubCategoriesFilter, R.id.rvBrandsFilter, R.id.rvSizesFilter, R.id.rvPricesFilter,
                R.id.rvGendersFilter, R.id.rvAttributesFilter, R.id.rvZonesFilter, R.id.rvBranchesFilter)) {
            view.findViewById<RecyclerView>(id).layoutManager = LinearLayoutManager(requireContext())
            view.findViewById<RecyclerView>(id).isNestedScrollingEnabled = false
        }
        val rvSelected = view.findViewById<RecyclerView>(R.id.rvSelectedFilters)
        // The selected-filter chips scroll horizontally in one row.
        rvSelected.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        rvSelected.adapter = selectedAdapter

        view.findViewById<Button>(R.id.btnFilters).setOnClickListener {
            view.findViewById<RelativeLayout>(R.id.containerFilters).visibility = View.VISIBLE
            filterVisible = true
        }
        view.findViewById<Button>(R.id.btnCloseFilters).setOnClickListener {
            view.findViewById<RelativeLayout>(R.id.containerFilters).visibility = View.GONE
            filterVisible = false
        }
        view.findViewById<Button>(R.id.btnSort).setOnClickListener { showSortOptions() }
        view.findViewById<CheckBox>(R.id.cbOffers).setOnClickListener {
            // The box's new state replaces withOffers, and the whole query is rebuilt from page 1.
            withOffers = (it as CheckBox).isChecked
            applyFilters()
        }

        // The next page is asked for when the list is scrolled to its end.
        view.findViewById<NestedScrollView>(R.id.nsvCategoryExplorer).setOnScrollChangeListener(
            NestedScrollView.OnScrollChangeListener { v, _, scrollY, _, _ ->
                itsUp = scrollY == 0
                // The end is reached once scrollY is at least the child's height minus the
                // viewport's height; for example, with a child of 3000 and a view of 1200, this
                // fires at every scroll event from scrollY 1800 on.
                if (scrollY >= v.getChildAt(0).measuredHeight - v.measuredHeight) {
                    GlobalScope.launch(Dispatchers.Main) { showProductsAddToList(this@ProductListFragment) }
                }
            })

        // The first load runs only once the view exists, because generateQuery and loadFilters
        // write into it.
        applyFilters()
    }

    /** Asks again for the current category (StartActivity's Back after taking one off categories). */
    fun reload() {
        view?.findViewById<NestedScrollView>(R.id.nsvCategoryExplorer)?.scrollTo(0, 0)
        itsUp = true
        // Keeps every chosen filter and only re-queries for the categoryId that is now current.
        applyFilters()
    }

    private fun applyFilters() {
        GlobalScope.launch(Dispatchers.Main) {
            // generateQuery finishes before loadFilters starts, so the filter request is built
            // from the freshly made query.
            generateQuery()
            loadFilters()
        }
    }

    /** Builds the query from the arguments and the chosen filters and shows its first page. */
    suspend fun generateQuery() {
        // A new object each time, starting at page 1. The plain Gson() used below leaves its null
        // fields out of the JSON.
        query = QueryFilter(
            u = if (url.isNullOrEmpty()) null else url,
            pg = 1,
            l = PAGE_SIZE,
            c = if (categoryId.isNullOrEmpty()) null else categoryId,
            br = branches.ifEmpty { null },
            b = brands.ifEmpty { null },
            a = attributes.ifEmpty { null },
            s = sizes.ifEmpty { null },
            p = prices.ifEmpty { null },
            g = genders.ifEmpty { null },
            o = withOffers,
            ob = orderBy,
            z = zones.ifEmpty { null },
            scr = if (scrSearch.isNullOrEmpty()) null else scrSearch
        )
        // Paging state is reset together with the query, so a new search never continues an old
        // page count.
        page = 1
        lastPage = false
        view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
        try {
            val response = RetrofitClient.buildService(AdminServices::class.java, requireContext())
                .searshWithFilters(Gson().toJson(query)).await()
            // Utilities converts the raw reply into ItemsCategories before the grid sees it.
            val items = ArrayList(Utilities().categoryItemToItemCategories(ArrayList(response), requireContext()))
            productsAdapter.setItemList(items)
            // Exactly PAGE_SIZE results keep paging on, so one more request may come back empty
            // before lastPage becomes true.
            lastPage = response.size < PAGE_SIZE
            view?.findViewById<TextView>(R.id.tvEmptyProducts)?.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        } catch (ex: Exception) {
            ex.printStackTrace()
            // A failure empties the grid and stops paging until the next query is built.
            productsAdapter.setItemList(ArrayList())
            lastPage = true
            view?.findViewById<TextView>(R.id.tvEmptyProducts)?.visibility = View.VISIBLE
            context?.let { Toast.makeText(it, "No se pudieron cargar los productos", Toast.LENGTH_SHORT).show() }
        }
        // The progress bar is hidden on both the success and the failure path.
        view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
    }

    /** Shows the server's filters for the current query, and the chosen ones as removable chips. */
    suspend fun loadFilters() {
        try {
            val response = RetrofitClient.buildService(AdminServices::class.java, requireContext())
                .getFilters(GetFiltersRequest(query)).await()
            // The reply is dropped if the view was destroyed while the call was in flight.
            val v = view ?: return
            // A missing count shows as "0 productos".
            v.findViewById<TextView>(R.id.tvProductsCount).text = "${response.count ?: 0} productos"
            v.findViewById<CheckBox>(R.id.cbOffers).isChecked = withOffers

            // Each panel list gets a new adapter on every load, so it shows exactly the server's
            // latest options for this query.
            v.findViewById<RecyclerView>(R.id.rvSubCategoriesFilter).adapter =
                SubCategoriesFilterAdapter(response.subcategories ?: listOf(), this)
            // Each design adapter is set up through its same-named method inside apply;
            // this@ProductListFragment is needed because inside apply, this refers to the adapter.
            v.findViewById<RecyclerView>(R.id.rvBrandsFilter).adapter =
                BrandsFilterAdapterDesign().apply { BrandsFilterAdapterDesign(response.brands ?: listOf(), this@ProductListFragment) }
            v.findViewById<RecyclerView>(R.id.rvSizesFilter).adapter =
                SizesFilterAdapterDesign().apply { SizesFilterAdapterDesign(response.sizes ?: listOf(), this@ProductListFragment, false) }
            v.findViewById<RecyclerView>(R.id.rvPricesFilter).adapter =
                PricesFilterAdapterDesign().apply { PricesFilterAdapterDesign(response.prices ?: listOf(), this@ProductListFragment) }
            v.findViewById<RecyclerView>(R.id.rvGendersFilter).adapter =
                GendersFilterDesignAdapter().apply { GendersFilterDesignAdapter(response.genders ?: listOf(), this@ProductListFragment) }
            v.findViewById<RecyclerView>(R.id.rvAttributesFilter).adapter =
                AttributesFilterAdapterDesign().apply { AttributesFilterAdapterDesign(response.attributes ?: listOf(), this@ProductListFragment) }
            // Zones alone are passed as a mutable copy of the reply's list.
            v.findViewById<RecyclerView>(R.id.rvZonesFilter).adapter =
                ZonesFilterAdapterDesign().apply { ZonesFilterAdapterDesign((response.zones ?: listOf()).toMutableList(), this@ProductListFragment) }
            v.findViewById<RecyclerView>(R.id.rvBranchesFilter).adapter =
                BranchesFilterAdapterDesign().apply { BranchesFilterAdapterDesign(response.branches ?: listOf(), this@ProductListFragment) }

            // The offers chip comes from the local withOffers flag; every other chip comes from
            // the checked flags in the reply.
            val selected = ArrayList<SelectedFilter>()
            // Each chip type fills a different argument slot of SelectedFilter with its checked
            // item.
            if (withOffers) selected.add(SelectedFilter("OFFERS", true, null, null, null, null, null, null, null, null, null))
            response.brands?.filter { it.checked }?.forEach { selected.add(SelectedFilter("BRANDS", null, null, null, null, null, it, null, null, null, null)) }
            response.sizes?.filter { it.checked }?.forEach { selected.add(SelectedFilter("SIZES", null, null, null, null, null, null, it, null, null, null)) }
            response.prices?.filter { it.checked }?.forEach { selected.add(SelectedFilter("PRICES", null, null, null, null, null, null, null, null, it, null)) }
            response.genders?.filter { it.checked }?.forEach { selected.add(SelectedFilter("GENDER", null, null, null, it, null, null, null, null, null, null)) }
            response.attributes?.filter { it.checked }?.forEach { selected.add(SelectedFilter("ATTRIBUTES", null, null, null, null, null, null, null, it, null, null)) }
            response.zones?.filter { it.checked }?.forEach { selected.add(SelectedFilter("ZONES", null, null, null, null, null, null, null, null, null, it)) }
            response.branches?.filter { it.checked }?.forEach { selected.add(SelectedFilter("BRANCH", null, null, it, null, null, null, null, null, null, null)) }
            // brandName goes to the chip adapter together with the chip list.
            selectedAdapter.SelectedFilterAdapterDesing(selected, this, brandName)
            selectedAdapter.notifyDataSetChanged()
        } catch (ex: Exception) {
            // On failure the panel and the chips keep whatever they showed before.
            ex.printStackTrace()
        }
    }

    /** Appends the next page of the same query. */
    suspend fun addToList() {
        // Nothing is fetched while a page is loading or once the last page is known.
        if (loading || lastPage) return
        loading = true
        try {
            // sent holds the same object as query, so setting pg below also changes sent. For
            // example, with page 1, page 2 is requested, and page becomes 2 only after the reply
            // arrives.
            val sent = query
            query.pg = page + 1
            val response = RetrofitClient.buildService(AdminServices::class.java, requireContext())
                .searshWithFilters(Gson().toJson(sent)).await()
            // If generateQuery ran during the await, query is a different object, so this stale
            // page is dropped instead of being appended to the new list.
            if (sent === query) {
                page += 1
                lastPage = response.size < PAGE_SIZE
                productsAdapter.addItems(Utilities().categoryItemToItemCategories(ArrayList(response), requireContext()))
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // loading is cleared after both success and failure, because the catch block does not
        // return.
        loading = false
    }

    private fun showSortOptions() {
        val options = arrayOf("Más relevantes", "Precio: menor a mayor", "Precio: mayor a menor", "Marca: A - Z", "Marca: Z - A")
        AlertDialog.Builder(requireContext())
            .setTitle("Ordenar por")
            .setItems(options) { dialog, which ->
                GlobalScope.launch(Dispatchers.Main) {
                    when (which) {
                        // Each branch sets orderBy first and then passes this fragment to its own
                        // pair of helpers.
                        0 -> { orderBy = null; showSortOptions2GenerateQuery(this@ProductListFragment); showSortOptions2LoadFilters(this@ProductListFragment) }
                        1 -> { orderBy = "priceLowToHight"; showSortOptions3GenerateQuery(this@ProductListFragment); showSortOptions3LoadFilters(this@ProductListFragment) }
                        2 -> { orderBy = "priceHightToLow"; showSortOptions4GenerateQuery(this@ProductListFragment); showSortOptions4LoadFilters(this@ProductListFragment) }
                        3 -> { orderBy = "brandNameASC"; showSortOptions6GenerateQuery(this@ProductListFragment); showSortOptions6LoadFilters(this@ProductListFragment) }
                        4 -> { orderBy = "brandNameDESC"; showSortOptions7GenerateQuery(this@ProductListFragment); showSortOptions7LoadFilters(this@ProductListFragment) }
                    }
                }
                // dismiss runs before the launched block, because launch on Dispatchers.Main only
                // queues that block.
                dialog.dismiss()
            }
            .show()
    }

    private fun <T> toggle(list: MutableList<T>, value: T, checked: Boolean) {
        // Removing first keeps each value in the list at most once; checking a value that is
        // already listed moves it to the end, and unchecking removes it.
        list.remove(value)
        if (checked) list.add(value)
        applyFilters()
    }

    override fun onItemsCategoriesClick(itemsCategories: ItemsCategories, option: Int) {
        // Only option 1 opens the product detail, by SKU; any other option does nothing here.
        if (option == 1) {
            val productDetail = Intent(requireContext(), ProductDetailActivity::class.java)
            productDetail.putExtra("itemSKU", itemsCategories.itemSKU)
            startActivity(productDetail)
        }
    }

    /** A sub-category opens in place; the current one goes on categories for Back. */
    override fun onSubCategoriesFilterClick(subCategoriesFilter: SubCategoriesFilter, view: CheckBox) {
        // A null categoryId is pushed as an empty string, which generateQuery later turns into no
        // category.
        categories.add(categoryId ?: "")
        categoryId = subCategoriesFilter.id
        reload()
    }

    /**
     * The brand code is stored in string form, the same form onSelectedFilterClick uses to remove
     * it.
     */
    override fun onBrandsFilterClick(brandsFilter: BrandsFilter, view: CheckBox) =
        toggle(brands, brandsFilter.code.toString(), view.isChecked)

    override fun onSizesFilterClick(sizesFilter: SizesFilter, view: CheckBox) =
        toggle(sizes, sizesFilter.value, view.isChecked)

    /**
     * A price range is stored as min and max joined by "-", the same text onSelectedFilterClick
     * rebuilds to remove it.
     */
    override fun onPricesFilterClick(pricesFilter: PricesFilter, view: CheckBox) =
        toggle(prices, "${pricesFilter.min}-${pricesFilter.max}", view.isChecked)

    override fun onGendersFilterClick(item: GendersFilter, view: CheckBox) =
        toggle(genders, item.code, view.isChecked)

    /**
     * A null description is stored as an empty string.
     */
    override fun onAttributesFilterClick(attributesFilter: AttributesFilter, view: CheckBox) =
        toggle(attributes, attributesFilter.description ?: "", view.isChecked)

    override fun onBranchesFilterClick(branchesFilter: BranchesFilter, view: CheckBox) =
        toggle(branches, branchesFilter.code, view.isChecked)

    override fun onZonesFilterClick(zonesFilter: ZonesFilter, view: CheckBox) =
        toggle(zones, zonesFilter.code, view.isChecked)

    override fun onSelectedFilterClick(selectedFilter: SelectedFilter) {
        // Each chip removes its value from the matching list in the form used when it was added. A
        // type not listed here changes nothing, but the query is still rebuilt below.
        when (selectedFilter.type) {
            "OFFERS" -> withOffers = false
            "BRANDS" -> brands.remove(selectedFilter.selectedBrands!!.code.toString())
            "SIZES" -> sizes.remove(selectedFilter.selectedSizes!!.value)
            "PRICES" -> prices.remove("${selectedFilter.selectedPrices!!.min}-${selectedFilter.selectedPrices!!.max}")
            "GENDER" -> genders.remove(selectedFilter.selectedGender!!.code)
            "ATTRIBUTES" -> attributes.remove(selectedFilter.selectedAttributes!!.description)
            "ZONES" -> zones.remove(selectedFilter.selectedZones!!.code)
            "BRANCH" -> branches.remove(selectedFilter.selectedBranch!!.code)
        }
        applyFilters()
    }
}
