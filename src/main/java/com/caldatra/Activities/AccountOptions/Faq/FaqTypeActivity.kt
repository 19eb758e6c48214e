/*
 * Lists the FAQ categories and opens the questions of whichever one is tapped. onCreate sets a
 * fixed toolbar title and runs getInfo on the main thread. getInfo requests the categories whose
 * status is 1 and gives them to the adapter along with this activity as the click listener. A tap
 * calls onFaqTypeClick, which starts FaqActivity with the category's name and id. If the request
 * fails or returns null, a snackbar appears and the activity finishes after three seconds.
 */
package com.caldatra.Activities.AccountOptions.Faq

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.caldatra.Adapters.FaqTypesAdapter
import com.caldatra.Interfaces.OnFaqTypeClick
import com.caldatra.Network.AdminServices
import com.caldatra.Network.FaqTypeResponse
import com.caldatra.Network.RetrofitClient
import com.caldatra.R
import com.google.android.material.snackbar.Snackbar

import kotlinx.android.synthetic.main.activity_faq_type.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FaqTypeActivity : AppCompatActivity(), OnFaqTypeClick {

    private val mAdapter = FaqTypesAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq_type)
        setToolbar()
        // The coroutine's Job is not kept, so nothing cancels it when the activity is destroyed.
        GlobalScope.launch(Dispatchers.Main) {
            getInfo()
        }
    }

    private fun setToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.main_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        supportActionBar?.title = "Preguntas frecuentes"
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private suspend fun getInfo() {
        try {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.rvFaqTypes)?.visibility = View.GONE
            // Only categories with status 1 are requested.
            val filter = "{\"where\":{\"status\":1}}"
            val respo = RetrofitClient.buildService(AdminServices::class.java).getFaqTypes(filter).await()
            respo?.let {
                // Passes the categories and this activity as the click callback to the adapter.
                mAdapter.FaqTypesAdapter(it, this)
                rvFaqTypes.setHasFixedSize(true)
                rvFaqTypes.layoutManager = LinearLayoutManager(this)
                rvFaqTypes.adapter = mAdapter
            } ?: kotlin.run {
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
                Handler().postDelayed({ this.finish() }, 3000)
            }
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            findViewById<RecyclerView>(R.id.rvFaqTypes)?.visibility = View.VISIBLE
        } catch (e: Exception) {
            // Any exception, including a network failure, lands here; both views are hidden before
            // closing.
            e.printStackTrace()
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            findViewById<RecyclerView>(R.id.rvFaqTypes)?.visibility = View.GONE
            Handler().postDelayed({ this.finish() }, 3000)
        }
    }

    override fun onFaqTypeClick(item: FaqTypeResponse) {
        val i = Intent(this, FaqActivity::class.java)
        // FaqActivity requires "title", since it asserts it non-null, and reads "id" as the
        // category filter.
        i.putExtra("title", item.name)
        i.putExtra("id", item.id)
        // If a FaqActivity is already in the task, the activities above it are cleared and that
        // instance receives this intent.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(i)
    }

}
