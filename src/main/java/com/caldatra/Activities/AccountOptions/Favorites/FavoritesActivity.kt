/*
 * Shows the user's favourite items as a two-column grid, or an empty-state panel with a button
 * back to shopping when there are none. onCreate sets the layout, initialises the session, starts
 * analytics under a screen name with the session's analytics id, builds the toolbar, and then
 * fills the screen through getInfo. The up arrow, the back key and the shopping button each end
 * this activity with finish.
 */
package com.caldatra.Activities.AccountOptions.Favorites

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import com.caldatra.Activities.Components.StartActivity
import com.caldatra.Adapters.ItemsCategoriesAdapter
import com.caldatra.Clases.ItemsCategories
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Interfaces.OnItemsCategoriesClick
import com.caldatra.R
import com.caldatra.Utils.Session
import kotlinx.android.synthetic.main.activity_favorites.*

class FavoritesActivity : AppCompatActivity(),  OnItemsCategoriesClick {

    val mAdapter = ItemsCategoriesAdapter()
    private val session = Session()
    private var mFirebaseAnalytics = AppFirebaseAnalytics()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorites)

        // The session is initialised before its analytics id is read on the next call.
        session.init(this)

        //****************************** ANALYTICS ******************************//
        mFirebaseAnalytics.init(this, session.getAnalyticsId(), "Mis_Favoritos")
        //****************************** ANALYTICS ******************************//

        setToolbar()
        getInfo()

        // FLAG_ACTIVITY_CLEAR_TOP brings an existing StartActivity to the top by closing the
        // activities above it, and the goShopping extra is passed as true for it to read.
        btnGoShopping.setOnClickListener {
            val startStore = Intent(this, StartActivity::class.java)
            startStore.putExtra("goShopping", true)
            startStore.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(startStore)
            finish()
        }

    }

    // Installs the layout's toolbar as the action bar with a back icon in the up position; a tap
    // on that icon reaches onOptionsItemSelected as android.R.id.home.
    private fun setToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.main_toolbar))
        if (supportActionBar != null) supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        if (supportActionBar != null) supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_back)
        if (supportActionBar != null) supportActionBar!!.title = "Mis favoritos"
    }

    private fun getInfo() {
        val prefs: MutableList<ItemsCategories> = ArrayList()
        // With items, the adapter gets the list in mosaic mode on a fixed-size two-column grid;
        // with none, the legend, header and list are hidden and the empty-state layout is shown in
        // their place.
        if (prefs.size > 0) {
            mAdapter.ItemsCategoriesAdapter(prefs, this, true, false, "MOSAICO", "")
            rvFavoriteItems.setHasFixedSize(true)
            rvFavoriteItems.layoutManager = GridLayoutManager(this, 2)
            rvFavoriteItems.adapter = mAdapter
        }
        else{
            tvLegend.visibility = View.GONE
            rlHeader.visibility = View.GONE
            rvFavoriteItems.visibility = View.GONE
            llEmptyState.visibility = View.VISIBLE
        }
    }

    override fun onItemsCategoriesClick(itemsCategories: ItemsCategories, option: Int) {

    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

}
