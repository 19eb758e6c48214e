/*
 * Runs a product search for the query passed in the arguments and shows the results split into a
 * products list and a brands list. onCreate reads the query, then onViewCreated starts
 * searchProducts on the main dispatcher. searchProducts awaits the network call, sorts each result
 * by its type and fills the two RecyclerViews, passing this fragment to both adapters as the click
 * listener. Taps come back through onSearchFilterClick, which either opens a brand's product list
 * in the same activity or starts the product detail screen.
 */
package com.caldatra.Fragments.Toolbar

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixtetec.Activities.Products.ProductDetailActivity
import com.ixtetec.Adapters.SearchBrandsAdapter
import com.ixtetec.Fragments.ReDesign.CategoryExplorer.ProductListFragment
import com.caldatra.Adapters.SearchProductsAdapter
import com.caldatra.Interfaces.OnSearchFilterClick
import com.caldatra.Network.AdminServices
import com.caldatra.Network.CategoryItemResponse
import com.caldatra.Network.RetrofitClient
import com.caldatra.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SearchProductsFragment : Fragment(), OnSearchFilterClick {
    /**
     * Falls back to an empty string when no "query" argument was given. That empty query is still
     * sent to the search.
     */
    private var lastQuery: String = ""
    /**
     * Request code passed when starting the product detail activity for a result.
     */
    private val REQUEST_SHOPPING_CART: Int = 100

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search_products, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lastQuery = arguments?.getString("query") ?: ""
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // GlobalScope is not tied to the fragment's lifecycle, which is why searchProducts reaches
        // every view through view?.
        GlobalScope.launch(Dispatchers.Main) {
            searchProducts(lastQuery)
        }
    }

    private val productsAdapter = SearchProductsAdapter()
    private val brandsAdapter = SearchBrandsAdapter()
    /**
     * The product list and progress bar are toggled around the await. A failure anywhere in the
     * call lands in the catch, which offers a retry with the same query.
     */
    suspend fun searchProducts(query: String) {
        try {
            view?.findViewById<RecyclerView>(R.id.rvSearchProducts)?.visibility = View.GONE
            view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            val service = RetrofitClient
                .buildService(AdminServices::class.java, false)
            val response = service.searchProducts(query).await()
            val products = ArrayList<CategoryItemResponse>()
            val brands = ArrayList<CategoryItemResponse>()
            response.forEach {
                // A result counts as a brand only when its type is non-empty and not "product". A
                // null or empty type goes to products. Types "product", null and "brand" give two
                // products and one brand.
                if (!it.type.isNullOrEmpty() && it.type != "product") brands.add(it)
                else products.add(it)
            }

            //configuramos y seteamos informacion de productos y marcas
            if (products.isNotEmpty()) {
                // Each list is configured and shown only when it has entries. With no products,
                // rvSearchProducts stays hidden. With no brands, rvSearchBrand keeps whatever
                // visibility the layout gives it.
                productsAdapter.SearchProductsAdapter(
                    products,
                    this
                )
                view?.findViewById<RecyclerView>(R.id.rvSearchProducts)?.setHasFixedSize(
                    true
                )
                view?.findViewById<RecyclerView>(R.id.rvSearchProducts)?.layoutManager =
                    LinearLayoutManager(
                        requireContext()
                    )
                view?.findViewById<RecyclerView>(R.id.rvSearchProducts)?.adapter =
                    productsAdapter
                view?.findViewById<RecyclerView>(R.id.rvSearchProducts)?.visibility =
                    View.VISIBLE
            }

            if (brands.isNotEmpty()) {
                brandsAdapter.SearchBrandsAdapter(
                    brands,
                    this
                )
                view?.findViewById<RecyclerView>(R.id.rvSearchBrand)?.setHasFixedSize(true)
                view?.findViewById<RecyclerView>(R.id.rvSearchBrand)?.layoutManager =
                    LinearLayoutManager(
                        requireContext()
                    )
                view?.findViewById<RecyclerView>(R.id.rvSearchBrand)?.adapter =
                    brandsAdapter
                view?.findViewById<RecyclerView>(R.id.rvSearchBrand)?.visibility =
                    View.VISIBLE
            }

            // The spinner is hidden only after both lists have been handled.
            view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility =
                View.GONE
        } catch (ex: Exception) {
            ex.printStackTrace()
            // On failure the product list is made visible again, even though it received no new
            // data.
            view?.findViewById<RecyclerView>(R.id.rvSearchProducts)?.visibility = View.VISIBLE
            view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            // A Snackbar needs a view to attach to, so none is shown once the view is gone.
            view?.let {
                Snackbar.make(it, getString(R.string.unexpected_error), Snackbar.LENGTH_LONG)
                    .setAction("Reintentar") {
                        // Retry starts a fresh coroutine for the same query that failed, not for
                        // lastQuery.
                        GlobalScope.launch(Dispatchers.Main) { searchProducts(query) }
                    }
                    .show()
            }
        }
    }

    /**
     * Option 1 comes from a brand logo and option 2 from a product. Any other value does nothing.
     */
    override fun onSearchFilterClick(item: CategoryItemResponse, option: Int) {
        when (option) {
            1 -> {
                //click a logo
                val bottomNav: BottomNavigationView? = requireActivity().findViewById(R.id.bottom_navigation)
                // Marks the third bottom navigation item as checked so the bar matches the brand
                // product list being opened.
                bottomNav?.menu?.getItem(2)?.isChecked = true
                val args = Bundle()
                args.putString("brandCode", item.code)
                args.putString("brandName", item.name)
                val fragmentRef = ProductListFragment()
                fragmentRef.arguments = args
                // The list is added on top with a back stack entry, so Back returns to these
                // search results.
                requireActivity().supportFragmentManager
                    .beginTransaction()
                    .add(R.id.nav_host_fragment, fragmentRef)
                    .addToBackStack(null)
                    .commit()
            }
            2 -> {
                //click a producto
                val product = Intent(requireContext(), ProductDetailActivity::class.java)
                product.putExtra("itemSKU", item.code)
                // FLAG_ACTIVITY_CLEAR_TOP reuses an existing ProductDetailActivity in the task by
                // clearing the activities above it, rather than stacking a second copy.
                product.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivityForResult(product, REQUEST_SHOPPING_CART)
            }
        }
    }
}
