/*
 * Robolectric tests that check the subcategory and store screens against data from the server. The
 * subcategory test fetches the menu tree with the app's AdminServices client, wraps it in a root
 * node and passes it as a JSON extra. It then checks the groups and the children shown when one is
 * expanded. The store test places the device, opens the store list from the start screen's tab,
 * checks the nearest-first order, and follows one store to its map marker.
 */
package com.caldatra.Shop

import android.view.View
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caldatra.Activities.Categories.SubCategoriesActivity
import com.caldatra.Activities.Stores.StoreLocationActivity
import com.caldatra.Activities.Stores.StoresActivity
import com.caldatra.Shop.Screens.open
import com.caldatra.Shop.Screens.rows
import com.caldatra.Shop.Screens.text
import com.caldatra.Network.AdminServices
import com.caldatra.Network.MenuResponse
import com.caldatra.Network.RetrofitClient
import com.caldatra.R
import com.caldatra.Start.App
import com.caldatra.TestHost
import com.caldatra.TestHost.follow
import com.caldatra.TestHost.waitUntil
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The older screens (subcategories, stores) show the server's data. */
@RunWith(RobolectricTestRunner::class)
class OlderScreensTest {
    @Before
    fun setUp() = Screens.started()

    @Test
    fun subCategoriesShowTheServersGroupsAndExpandToTheirSubcategories() {
        // The server's menu tree is two levels deep and the screen groups the sub-nodes that have
        // children of their own, so it gets the tree's root (node 0) with the server's nodes under it.
        val tree = runBlocking { RetrofitClient.buildService(AdminServices::class.java, TestHost.app).getMenu().await() }
        // Node 0 matches the categoryId extra "0" passed with it.
        val root = MenuResponse().apply { node = 0; description = "Categorías"; subNodes = tree }
        val a = open(SubCategoriesActivity::class.java, "categoryId" to "0", "categoryDescription" to "Categorías",
            "category" to Gson().toJson(root))
        val list = a.findViewById<ExpandableListView>(R.id.listSubNodes)
        // True only when a view with that text exists and is shown, so collapsed children count as
        // not shown.
        fun shows(text: String) = App.find(list, text)?.isShown == true
        waitUntil { shows("Mujer") }
        assertEquals("Categorías", a.supportActionBar!!.title)
        assertEquals(listOf("Mujer", "Hombre", "Niños", "Marcas"), (0 until list.expandableListAdapter.groupCount)
            .map { (list.expandableListAdapter.getGroup(it) as MenuResponse).description })
        // This top node is not listed as a group.
        assertFalse(shows("Blog de estilo"))

        (App.find(list, "Mujer")!!.parent.parent as View).performClick()
        // Only sub-nodes with a count above zero are expected; a null count throws here.
        val women = tree.first { it.description == "Mujer" }.subNodes.filter { it.count!! > 0 }
        assertEquals(4, women.size)
        // Children are labelled with their description followed by the count in parentheses.
        waitUntil { list.isGroupExpanded(0) && women.all { shows("${it.description} (${it.count})") } }
    }

    @Test
    fun storesListTheServersStoresNearestFirstAndOneOpensOnTheMap() {
        // Distances on the list are measured from this point.
        TestHost.deviceAt(20.6737, -103.3442)
        val start = App.launch()
        App.tab(start, R.id.nav_stores)                                          // the Tiendas tab offers the list
        waitUntil { App.find(start.window.decorView, "Ver lista") != null }
        App.find(start.window.decorView, "Ver lista")!!.performClick()
        val stores = follow(start, StoresActivity::class.java)
        // Rows are read only once the adapter holds all five stores.
        waitUntil { stores.findViewById<RecyclerView>(R.id.rvStores).adapter?.itemCount == 5 }
        val shown = rows(stores.findViewById(R.id.rvStores))
        assertEquals(listOf("Shoe Store Guadalajara", "Andrea Outlet Zapopan"),
            shown.take(2).map { it.findViewById<TextView>(R.id.tvStoreName).text.toString() })
        // The nearest store is shown at 0 KM from the device's position.
        assertEquals("0 KM", shown[0].findViewById<TextView>(R.id.tvDistance).text.toString())
        // Compared as a set, since only the first two are checked for order.
        assertEquals(setOf("Shoe Store Centro", "Shoe Store Coyoacán", "Andrea Outlet Satélite"),
            shown.drop(2).map { it.findViewById<TextView>(R.id.tvStoreName).text.toString() }.toSet())

        shown[1].findViewById<LinearLayout>(R.id.btnLocation).performClick()
        val where = follow(stores, StoreLocationActivity::class.java)
        assertEquals("Andrea Outlet Zapopan", where.text(R.id.tvNameStore))
        assertEquals("Av. Vallarta 5145 int Local 20", where.text(R.id.tvStreetNumber))
        assertEquals("Zapopan, Jalisco", where.text(R.id.tvMunicipalityState))
        var map: GoogleMap? = null
        (where.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        waitUntil { map?.markers?.size == 1 }
        assertEquals(LatLng(20.6767, -103.4272), map!!.markers[0].position)
        assertEquals("Andrea Outlet Zapopan", map!!.markers[0].title)
    }
}
