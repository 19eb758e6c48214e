/*
 * Shows one menu category's subcategories in an expandable list, built from a MenuResponse passed
 * as JSON in the fragment arguments. A header above the list opens the whole category. Setup runs
 * in onActivityCreated and ends in setInfo, which filters and totals the subnodes and hands them
 * to the adapter with this fragment as its OnCategorieClick listener. The adapter's callbacks then
 * either toggle the header's visibility or open a ProductListFragment through
 * openCategoryExplorer.
 */
package com.caldatra.Fragments.Categories

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ixtetec.Fragments.ReDesign.CategoryExplorer.ProductListFragment
import com.caldatra.Adapters.SubNodesExpandableAdapter
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Interfaces.OnCategorieClick
import com.caldatra.Network.MenuResponse
import com.caldatra.R
import com.caldatra.Utils.Session
import com.caldatra.Utils.Utilities
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class SubcategoriesFragment : Fragment(), OnCategorieClick {

    /**
     * Filled from the "state" bundle of a saved instance only when it has not already been set, so
     * an earlier value is kept.
     */
    private var savedState: Bundle? = null
    private val session = Session()

    private var categoryId: String? = null
    private var category: MenuResponse? = null
    private var categoryDescription: String? = null

    val mAdapter = SubNodesExpandableAdapter()

    private var mFirebaseAnalytics: AppFirebaseAnalytics = AppFirebaseAnalytics()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (savedInstanceState != null && savedState == null)
            savedState = savedInstanceState.getBundle("state")

        // The session must be initialised first, because the analytics setup reads its analytics
        // id.
        session.init(requireContext())
        mFirebaseAnalytics.init(requireContext(), session.getAnalyticsId(), "Module_subCategories")

        categoryId = arguments?.getString("categoryId")
        categoryDescription = arguments?.getString("categoryDescription") ?: ""
        val categoryJson = arguments?.getString("category")
        val listType = object : TypeToken<MenuResponse>() {}.type
        // If the "category" argument is absent, category stays null. Every later access then
        // either skips the work or throws inside a try.
        category = Gson().fromJson(categoryJson, listType)

        requireView().findViewById<TextView>(R.id.tvCategorieName).text = categoryDescription

        // The header opens the parent category itself. category!! throws when parsing gave null,
        // and the catch only logs it.
        requireView().findViewById<LinearLayout>(R.id.containerHeader).setOnClickListener {
            try {
                openCategoryExplorer(category!!.node.toString())
            } catch (ex: Exception) { ex.printStackTrace() }
        }

        setInfo()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_subcategories, container, false)
    }

    private fun setInfo() {
        val subNodes = arrayListOf<MenuResponse>()
        val subNodesSubItems = arrayListOf<List<MenuResponse>>()
        var totalItems = 0
        if (category?.subNodes != null && category?.subNodes!!.isNotEmpty()) {
            category?.subNodes?.forEach { subNode ->
                if (subNode.count!! > 0) {
                    totalItems += subNode.count!!
                    subNodes.add(subNode)
                    // subNodesSubItems is parallel to subNodes, so group i's children sit at index
                    // i of each list.
                    subNodesSubItems.add(subNode.subNodes)
                }
            }
        }

        requireView().findViewById<TextView>(R.id.tvSeeAll).text = TextUtils.concat(
            Utilities()
                .generateSpannableBlack(requireContext(), "Ver todo ("),
            Utilities()
                .generateSpannableSecondaryBold(
                    requireContext(),
                    Utilities().numberFormat(totalItems)
                ),
            Utilities()
                .generateSpannableBlack(requireContext(), ")")
        )

        // The adapter gets its data through this setup call before it is attached to the
        // ExpandableListView.
        mAdapter.SubNodesExpandableAdapter(
            requireContext(),
            requireView().findViewById(R.id.listSubNodes),
            subNodes,
            subNodesSubItems,
            this
        )
        requireView().findViewById<ExpandableListView>(R.id.listSubNodes).setAdapter(mAdapter)
    }

    override fun onCategorieClick(categories: MenuResponse) {
        openCategoryExplorer(categories.node.toString())
    }

    fun openCategoryExplorer(categoryId: String) {
        try {
            val args = Bundle()
            args.putString("categoryId", categoryId)
            val fragmentRef = ProductListFragment()
            fragmentRef.arguments = args

            // The fragment uses add rather than replace, so this fragment stays underneath and
            // comes back on Back through the back stack entry.
            requireActivity().supportFragmentManager
                .beginTransaction()
                .add(R.id.nav_host_fragment, fragmentRef)
                .addToBackStack(null)
                .commit()
        } catch (ex: Exception) { ex.printStackTrace() }
    }

    /**
     * A group with children expands in place and hides the header. A leaf instead opens its
     * product list right away and keeps the header visible.
     */
    override fun expand(selected: MenuResponse) {
        if (selected.subNodes.size > 0)
            requireView().findViewById<LinearLayout>(R.id.containerHeader).visibility = View.GONE
        else {
            openCategoryExplorer(selected.node.toString())
            requireView().findViewById<LinearLayout>(R.id.containerHeader).visibility = View.VISIBLE
        }
    }

    /**
     * Collapsing a group brings back the header that expand hid.
     */
    override fun collapsed() {
        requireView().findViewById<LinearLayout>(R.id.containerHeader).visibility = View.VISIBLE
    }

    override fun advance(category: MenuResponse) {
        openCategoryExplorer(category.node.toString())
    }
}
