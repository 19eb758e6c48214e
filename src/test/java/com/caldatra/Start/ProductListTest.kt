/*
 * Robolectric tests drive StartActivity, reached from SplashActivity through App.launch, across
 * its bottom tabs into the categories tree, the subcategories, the brands screen and the product
 * list with its filters, sort and chips. waitList waits until the product list fragment is the one
 * shown and the visible texts include its "N productos" count; names then lays out every row to
 * read the product names in adapter order. Back presses are checked in sequence: they close an
 * open filter panel first, then step back to the previous fragment. These tests call no reset
 * before they run.
 */
package com.caldatra.Start

import android.view.View
import android.widget.CheckBox
import android.widget.ExpandableListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.caldatra.Activities.Categories.BrandsActivity
import com.caldatra.Activities.Components.StartActivity
import com.caldatra.Fragments.Categories.CategoriesFragment
import com.caldatra.Fragments.Categories.SubcategoriesFragment
import com.caldatra.R
import com.caldatra.TestHost
import com.caldatra.TestHost.waitUntil
import com.ixtetec.Fragments.ReDesign.CategoryExplorer.ProductListFragment
import com.ixtetec.Fragments.ReDesign.Home.DashboardFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The categories, the brands screen and the product list with its filters and sort. */
@RunWith(RobolectricTestRunner::class)
class ProductListTest {
    /**
     * Both conditions must hold; App.texts skips views that are not visible, so the count text has
     * to be on screen and not only in a hidden view.
     */
    private fun waitList(start: StartActivity, count: Int) =
        waitUntil { App.shown(start) is ProductListFragment && App.texts(start.window.decorView).contains("$count productos") }

    private fun names(start: StartActivity): List<String> {
        // App.row measures and lays out the list up to 20000 px tall, then takes each row's view
        // holder; the !! fails for a row that was not bound.
        val rv = start.findViewById<RecyclerView>(R.id.rvProducts)
        return (0 until rv.adapter!!.itemCount).map { App.row(rv, it).findViewById<TextView>(R.id.tvProductName).text.toString() }
    }

    @Test
    fun categoriesOpenASubcategorysProductsAndTheBrandsScreenABrandsProducts() {
        val start = App.launch()
        App.tab(start, R.id.nav_categories)
        // The categories adapter is set after the tab tap, so it is waited for before rows are
        // read.
        waitUntil { start.findViewById<RecyclerView>(R.id.rvCategories)?.adapter != null }
        val tree = start.findViewById<RecyclerView>(R.id.rvCategories)
        // The five top-level rows in order; index 4, Marcas, is opened later.
        assertEquals(listOf("Mujer", "Hombre", "Niños", "Blog de estilo", "Marcas"),
            (0 until 5).map { App.row(tree, it).findViewById<TextView>(R.id.tvCategorieName).text.toString() })
        App.row(tree, 0).findViewById<View>(R.id.rlHeader).performClick()                  // Mujer
        waitUntil { App.shown(start) is SubcategoriesFragment }
        val groups = start.findViewById<ExpandableListView>(R.id.listSubNodes)
        waitUntil { App.find(groups, "Tenis") != null }
        // The "Tenis" text view sits two levels below the clickable group row.
        App.find(groups, "Tenis")!!.let { (it.parent.parent as View).performClick() }      // a leaf
        // The leaf's list holds three products.
        waitList(start, 3)
        assertEquals(listOf("Tenis urbano blanco", "Tenis urbano negro", "Tenis urbano rosa"), names(start))

        // The first back leaves the product list for the subcategories, the second leaves those
        // for the categories.
        start.onBackPressed()
        waitUntil { App.shown(start) is SubcategoriesFragment }
        start.onBackPressed()
        waitUntil { App.shown(start) is CategoriesFragment && start.findViewById<RecyclerView>(R.id.rvCategories)?.adapter != null }
        App.row(start.findViewById(R.id.rvCategories), 4).findViewById<View>(R.id.rlHeader).performClick() // Marcas
        val brands = TestHost.follow(start, BrandsActivity::class.java)
        val letters = brands.findViewById<RecyclerView>(R.id.rvBrandNodeList)
        // Row 2 holds the F brands; the label carries the product count, and its parent is the
        // view that takes the click.
        App.find(App.row(letters, 2), "Flexi (3)")!!.let { (it.parent as View).performClick() } // letter F
        TestHost.waitUntil { brands.isFinishing }
        // Robolectric does not deliver the result itself, so the brands screen's result code and
        // intent are handed to StartActivity here.
        shadowOf(start).receiveResult(brands.intent, shadowOf(brands).resultCode, shadowOf(brands).resultIntent)
        // Three products, the count the brand label announced.
        waitList(start, 3)
        assertEquals("Flexi", start.findViewById<TextView>(R.id.tvListTitle).text.toString())
        assertEquals(listOf("Sandalia de piso café", "Sandalia de tacón dorada", "Bolsa de mano negra"), names(start))
    }

    /**
     * Taps the option at that index in the latest AlertDialog, the sort dialog btnSort opens.
     */
    private fun sortBy(option: Int) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(null, option, option.toLong())
    }

    @Test
    fun theSaleTabListsOffersWhichFiltersNarrowSortOrdersAndChipsRemove() {
        val start = App.launch()
        App.tab(start, R.id.nav_sale)
        // The sale tab lists six offers.
        waitList(start, 6)
        val chips = start.findViewById<RecyclerView>(R.id.rvSelectedFilters)
        // The list opens with one chip, the offer filter.
        assertEquals("Con oferta", App.texts(App.row(chips, 0)).single())

        start.findViewById<View>(R.id.btnSort).performClick()
        sortBy(2)                                                                         // price, dearest first
        // Dearest first, so the boot comes first and the school shoe last.
        waitUntil { names(start).firstOrNull() == "Botín de piel vino" }
        assertEquals("Zapato escolar negro", names(start).last())

        start.findViewById<View>(R.id.btnFilters).performClick()
        val brands = start.findViewById<RecyclerView>(R.id.rvBrandsFilter)
        App.row(brands, 0).findViewById<CheckBox>(R.id.cbValue).performClick()           // Andrea (3)
        // Checking the first brand narrows the six offers to that brand's three.
        waitList(start, 3)
        assertEquals(listOf("Botín de piel vino", "Tenis urbano blanco", "Tenis urbano rosa"), names(start))
        // The chips follow the order in which filters were applied.
        assertEquals(listOf("Con oferta", "Andrea"), (0 until 2).map { App.texts(App.row(chips, it)).single() })

        App.row(chips, 0).findViewById<View>(R.id.btnClose).performClick()                // no longer only offers
        // Without the offer filter the brand has four products, still sorted dearest first.
        waitList(start, 4)
        assertEquals(listOf("Botín de piel vino", "Tenis urbano negro", "Tenis urbano blanco", "Tenis urbano rosa"), names(start))
        App.tab(start, R.id.nav_home)                                                     // after Ofertas, Inicio shows the home
        waitUntil { App.shown(start) is DashboardFragment }
    }

    @Test
    fun backClosesTheFiltersThenLeavesASubcategoryForTheOneBefore() {
        val start = App.launch()
        App.tab(start, R.id.nav_sale)
        waitList(start, 6)
        start.findViewById<View>(R.id.btnFilters).performClick()
        // Back with the filter panel open hides the panel instead of leaving the list.
        start.onBackPressed()
        assertEquals(View.GONE, start.findViewById<RelativeLayout>(R.id.containerFilters).visibility)
        // Keeps the fragment so its category can be read after the later back press.
        val fragment = App.shown(start) as ProductListFragment

        start.findViewById<View>(R.id.btnFilters).performClick()
        App.row(start.findViewById(R.id.rvSubCategoriesFilter), 1).findViewById<CheckBox>(R.id.cbFilter).performClick() // Hombre
        // The Hombre subcategory leaves a single product.
        waitList(start, 1)
        assertEquals(listOf("Tenis running hombre azul"), names(start))
        start.onBackPressed()                                                             // the filters first
        assertEquals(View.GONE, start.findViewById<RelativeLayout>(R.id.containerFilters).visibility)
        start.onBackPressed()                                                             // then the category before
        // The second back returns to the six offers.
        waitList(start, 6)
        // ifEmpty turns an empty category id into null, so both null and empty pass.
        assertEquals(null, fragment.categoryId?.ifEmpty { null })
    }
}
