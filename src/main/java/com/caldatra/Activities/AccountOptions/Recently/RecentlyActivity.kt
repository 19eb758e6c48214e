/*
 * Shows the recently viewed items screen. onCreate sets up the toolbar, then chooses between a
 * two-column item grid and an empty-state panel, and then initialises the session and reports the
 * screen to analytics as Account_recently. The Go shopping button hands control back to
 * StartActivity with a goShopping extra. The toolbar's up arrow and the back key both close this
 * activity.
 */
package com.caldatra.Activities.AccountOptions.Recently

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
import kotlinx.android.synthetic.main.activity_recently.*

class RecentlyActivity : AppCompatActivity(), OnItemsCategoriesClick {

    // Configured and attached to the grid only inside getInfo, and only when there are items to
    // show.
    val mAdapter = ItemsCategoriesAdapter()
    private var session = Session()
    private var mFirebaseAnalytics = AppFirebaseAnalytics()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recently)
        setToolbar()
        getInfo()
        // The session is initialised before getAnalyticsId is read on the next step, so these two
        // calls must keep this order.
        session.init(this)

        mFirebaseAnalytics.init(this, session.getAnalyticsId(), "Account_recently")

        btnGoShopping.setOnClickListener {
            val i = Intent(this, StartActivity::class.java)
            i.putExtra("goShopping", true)
            // CLEAR_TOP brings back a StartActivity already in the back stack and removes the
            // activities above it; finish then closes this screen as well.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(i)
            finish()
        }

    }

    private fun setToolbar() {
        findViewById<Toolbar>(R.id.main_toolbar).let {
            setSupportActionBar(it)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
            supportActionBar?.title = "Vistos recientemente"
        }
    }

    private fun getInfo() {
        val items: MutableList<ItemsCategories> = mutableListOf()

        // With one or more items the list is bound to a two-column grid; with none, the
        // empty-state panel is shown and the grid, count and legend are hidden.
        if (items.size > 0) {
            mAdapter.ItemsCategoriesAdapter(items, this, true, false, "MOSAICO", "")
            rvRecentlyItems.setHasFixedSize(true)
            rvRecentlyItems.layoutManager = GridLayoutManager(this, 2)
            rvRecentlyItems.adapter = mAdapter
        } else {
            llEmptyState.visibility = View.VISIBLE
            rvRecentlyItems.visibility = View.GONE
            tvItemsSize.visibility = View.GONE
            tvLegend.visibility = View.GONE
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onItemsCategoriesClick(itemsCategories: ItemsCategories, option: Int) {
    }
}
