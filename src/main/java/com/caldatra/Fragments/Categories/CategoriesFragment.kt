/*
 * Shows the menu tree fetched from the admin service as a RecyclerView list and routes each tapped
 * entry to the next screen. getInfo runs in a coroutine kept in menuJob, which onActivityCreated
 * starts and onDestroyView cancels. onCategorieClick checks the brands key first, then sub-nodes,
 * then a filter. These lead to BrandsActivity, SubcategoriesFragment, ProductListFragment or
 * WebViewActivity. A brand picked in BrandsActivity comes back through onActivityResult and opens
 * ProductListFragment with the brand as arguments.
 */
package com.caldatra.Fragments.Categories

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixtetec.Fragments.ReDesign.CategoryExplorer.ProductListFragment
import com.caldatra.Activities.AccountOptions.Us.WebViewActivity
import com.caldatra.Activities.Categories.BrandsActivity
import com.caldatra.Adapters.CategoriesAdapter
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Interfaces.OnCategorieClick
import com.caldatra.Network.AdminServices
import com.caldatra.Network.MenuResponse
import com.caldatra.Network.RetrofitClient
import com.caldatra.R
import com.caldatra.Utils.Session
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CategoriesFragment : Fragment(), OnCategorieClick {
    /**
     * init must run before getAnalyticsId is read, which is why session.init comes first in
     * onActivityCreated.
     */
    private val session = Session()
    private val mAdapter = CategoriesAdapter()
    /**
     * This is the request code for BrandsActivity, and onActivityResult matches it to tell the
     * brand result apart.
     */
    private val BRAND = 1000
    private var mFirebaseAnalytics = AppFirebaseAnalytics()
    /**
     * Holds the running menu load so that a relaunch or a destroyed view can cancel it.
     */
    private var menuJob: Job? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_categories, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        session.init(requireContext())
        mFirebaseAnalytics.init(requireContext(), session.getAnalyticsId(), "Module_categories")
        // Cancelling any earlier job first keeps only one menu load running if onActivityCreated
        // runs again.
        menuJob?.cancel()
        menuJob = GlobalScope.launch(Dispatchers.Main) {
            getInfo()
        }
    }

    override fun onDestroyView() {
        menuJob?.cancel()
        menuJob = null
        super.onDestroyView()
    }

    /**
     * Shows the spinner, suspends on getMenu, then attaches the adapter and reveals the list.
     * Every view access is a safe call, so after onDestroyView the UI updates are skipped. A
     * cancelled await throws a CancellationException, which the catch handles like any other
     * failure.
     */
    private suspend fun getInfo() {
        try {
            view?.findViewById<RecyclerView>(R.id.rvCategories)?.visibility = View.GONE
            view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE

            val response =
               RetrofitClient.buildService(AdminServices::class.java, requireContext()).getMenu().await()

            // The adapter receives the response, this fragment as the click listener, and the
            // value 1.
            mAdapter.CategoriesAdapter(response, this, 1)
            view?.findViewById<RecyclerView>(R.id.rvCategories)?.setHasFixedSize(true)
            view?.findViewById<RecyclerView>(R.id.rvCategories)?.layoutManager =
                LinearLayoutManager(requireContext())
            view?.findViewById<RecyclerView>(R.id.rvCategories)?.adapter = mAdapter
            view?.findViewById<RecyclerView>(R.id.rvCategories)?.visibility = View.VISIBLE
            view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE

        } catch (e: Exception) {
            // On failure the list is shown anyway with whatever the adapter already held, and the
            // spinner is hidden.
            view?.findViewById<RecyclerView>(R.id.rvCategories)?.visibility = View.VISIBLE
            view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            e.printStackTrace()
        }
    }

    override fun onCategorieClick(categories: MenuResponse) {
        // The brands key is checked first, so a brands node opens BrandsActivity even if it has
        // sub-nodes, and it passes those sub-nodes as a JSON string.
        if (categories.key == "brands") {
            val intent = Intent(requireContext(), BrandsActivity::class.java)
            val brands = Gson().toJson(categories.subNodes)
            intent.putExtra("brands", brands)
            startActivityForResult(intent, BRAND)
        }
        else if (categories.subNodes.size > 0) {
            val bundle = Bundle()
            bundle.putString("categoryId", categories.id)
            bundle.putString("categoryDescription", categories.description)
            // The whole category is also serialized as JSON, next to its separate id and
            // description.
            bundle.putString("category", Gson().toJson(categories))
            val subcategoriesFragment = SubcategoriesFragment()
            subcategoriesFragment.arguments = bundle
            val fragmentManager: FragmentManager = requireActivity().supportFragmentManager
            val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
            // Adding to the back stack lets Back return to this list instead of leaving the host.
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.replace(R.id.nav_host_fragment, subcategoriesFragment)
            fragmentTransaction.commit()
        } else if (categories.filter != null) {
            // Each query parameter becomes a string argument, so a param categoryId=12 reaches
            // ProductListFragment as arguments["categoryId"] = "12".
            if (categories.filter!!.module == "CategoryExplorer") {
                val bundle = Bundle()
                for (p in categories.filter!!.queryParams!!) {
                    bundle.putString(p.key, p.value)
                }
                val productListFragment = ProductListFragment()
                productListFragment.arguments = bundle
                val fragmentManager: FragmentManager = requireActivity().supportFragmentManager
                val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
                fragmentTransaction.replace(R.id.nav_host_fragment, productListFragment)
                fragmentTransaction.addToBackStack(null)
                fragmentTransaction.commit()
            } else {
                // Any other filter module opens the filter URL in WebViewActivity, titled with the
                // category description.
                val intent = Intent(requireContext(), WebViewActivity::class.java)
                intent.putExtra("url", categories.filter!!.url)
                intent.putExtra("title", categories.description)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }
        }
    }

    override fun expand(selected: MenuResponse) {
    }

    override fun collapsed() {
    }

    override fun advance(category: MenuResponse) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == BRAND) {
            // The int extra is turned into a string, so brand 57 becomes "57", and a missing extra
            // falls back to 0, which gives "0".
            val brandCode = data?.getIntExtra("brandCode", 0).toString()
            val brandName = data?.getStringExtra("brandName") ?: ""
            val bundle = Bundle()
            bundle.putString("brandCode", brandCode)
            bundle.putString("brandName", brandName)
            val productListFragment = ProductListFragment()
            productListFragment.arguments = bundle
            val fragmentManager: FragmentManager = requireActivity().supportFragmentManager
            val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.nav_host_fragment, productListFragment)
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commit()
        }
    }
}
