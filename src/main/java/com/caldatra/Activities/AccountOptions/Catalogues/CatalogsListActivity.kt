/*
 * Shows a list of catalogues fetched from the admin service, switching between a list view and an
 * empty state, and opens screens to view or create a catalogue. onCreate sets up the toolbar,
 * session, service client and analytics, then launches getCatalogList on the main dispatcher under
 * loadJob, which onDestroy cancels. Taps on a catalogue arrive through onCatalogueClick. Both
 * child screens are started for a result, and an OK result from either reloads the list into the
 * same adapter instance.
 */
package com.caldatra.Activities.AccountOptions.Catalogues

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixtetec.Activities.AccountOptions.Catalogs.NewCatalogActivity
import com.caldatra.Adapters.CatalogueAdapter
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Interfaces.OnCatalogueClick
import com.caldatra.Network.AdminServices
import com.caldatra.Network.CatalogueResponse
import com.caldatra.Network.RetrofitClient
import com.caldatra.R
import com.caldatra.Utils.Session
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CatalogsListActivity : AppCompatActivity(), OnCatalogueClick {

    private lateinit var retrofitClient: AdminServices
    /**
     * Request codes that let onActivityResult tell which child screen returned: 1000 for an opened
     * catalogue, 2000 for a new one.
     */
    private val CATALOGUE = 1000
    private val NEW_CATALOG = 2000
    private val mFirebaseAnalytics = AppFirebaseAnalytics()
    private val session: Session = Session()
    private val mAdapter = CatalogueAdapter()
    /**
     * Parent job for the initial load; cancelling it in onDestroy stops the pending request so the
     * view updates don't run on a destroyed screen.
     */
    private val loadJob = Job()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_catalogues_list)
        setToolbar()
        // The session must be initialised before getAnalyticsId is read on the analytics line
        // below.
        session.init(this)
        // Assigned before the coroutine launch so the lateinit client is ready when getCatalogList
        // runs.
        retrofitClient = RetrofitClient.buildService(AdminServices::class.java, this)
        mFirebaseAnalytics.init(this, session.getAnalyticsId(), "Account_MyCatalogs")
        GlobalScope.launch(Dispatchers.Main + loadJob) {
            getCatalogList()
        }
        // Both add buttons are looked up as nullable and open the same creation screen, so a
        // layout lacking either one still works.
        val btnAddCatalogue: Button? = findViewById(R.id.btnAddCatalogue)
        btnAddCatalogue?.setOnClickListener {
            openNewCatalog()
        }
        val btnAddCatalogue2: Button? = findViewById(R.id.btnAddCatalogue2)
        btnAddCatalogue2?.setOnClickListener {
            openNewCatalog()
        }
    }

    private fun openNewCatalog() {
        val intent = Intent(this, NewCatalogActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivityForResult(intent,NEW_CATALOG)
    }

    private fun setToolbar() {
        setSupportActionBar(findViewById(R.id.main_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        supportActionBar?.setTitle("Mis catálogos")
    }

    /**
     * Shows the progress bar, awaits the catalogue request, and then picks the visible state. A
     * non-empty list shows the list and the add container and hides the empty state, while an
     * empty list does the reverse. The progress bar is hidden on success and on error.
     */
    private suspend fun getCatalogList() {
        try {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressBar)?.bringToFront()
            val _catalogueList = retrofitClient.getCatalogues().await()
            if(_catalogueList.isNotEmpty()){
                findViewById<LinearLayout>(R.id.containerEmptyStateCatalogues)?.visibility = View.GONE
                findViewById<RelativeLayout>(R.id.rlAddCatalogueContainer)?.visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.rvCatalogueList)?.visibility = View.VISIBLE
                // Refills the shared adapter with a mutable copy of the result and this activity
                // as the click listener, so repeated reloads reuse one adapter.
                mAdapter.CatalogueAdapter(_catalogueList.toMutableList(), this, false)
                findViewById<RecyclerView>(R.id.rvCatalogueList)?.setHasFixedSize(true)
                findViewById<RecyclerView>(R.id.rvCatalogueList)?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
                findViewById<RecyclerView>(R.id.rvCatalogueList)?.adapter = mAdapter
            }else{
                findViewById<LinearLayout>(R.id.containerEmptyStateCatalogues)?.visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.rlAddCatalogueContainer)?.visibility = View.GONE
                findViewById<RecyclerView>(R.id.rvCatalogueList)?.visibility = View.GONE
            }
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        }catch (e: Exception){
            // Cancellation is rethrown so that a cancelled load ends quietly instead of showing
            // the error snackbar.
            if (e is CancellationException) throw e
            e.printStackTrace()
            Snackbar.make(
                findViewById(android.R.id.content),
                getString(R.string.unexpected_error),
                Snackbar.LENGTH_SHORT).show()
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        }
    }

    override fun onDestroy() {
        loadJob.cancel()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow closes this screen rather than navigating to a parent.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCatalogueClick(catalogue: CatalogueResponse, option: Int) {
        // Only option 0 is handled, which opens the catalogue with its name and uuid as extras.
        // Any other option is ignored.
        when(option){
            0 -> {
                val intent = Intent(this, CatalogsActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtra("catalogName", catalogue.name)
                intent.putExtra("uuid", catalogue.uuid)
                startActivityForResult(intent, CATALOGUE)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK, such as the user backing out, leaves the current list
        // unchanged.
        if(requestCode == CATALOGUE){
            if(resultCode == RESULT_OK){
                GlobalScope.launch(Dispatchers.Main) { getCatalogList() }
            }
        }else if(requestCode == NEW_CATALOG){
            if(resultCode == RESULT_OK){
                GlobalScope.launch(Dispatchers.Main) { getCatalogList() }
            }
        }
    }
}
