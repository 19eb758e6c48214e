/*
 * Shows the questions and answers for one FAQ category, picked by the "title" and "id" extras of
 * the launching intent. onCreate sets up the session, analytics and toolbar, then starts getInfo
 * on the main thread and keeps its Job so onDestroy can cancel it. getInfo fetches the category's
 * entries, fills the adapter and hands it this activity as the click listener. Each row tap then
 * comes back to onFaqClick, which expands or collapses that row's answer. On any failure the user
 * sees a snackbar and the screen closes itself one second later.
 */
package com.caldatra.Activities.AccountOptions.Faq

import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.caldatra.Adapters.FaqAdapter
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Interfaces.OnFaqClick
import com.caldatra.Network.AdminServices
import com.caldatra.Network.FaqResponse
import com.caldatra.Network.RetrofitClient
import com.caldatra.R
import com.caldatra.Utils.Session
import com.google.android.material.snackbar.Snackbar

import kotlinx.android.synthetic.main.activity_faq.*
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class FaqActivity : AppCompatActivity(), OnFaqClick {
    private val session = Session()
    private val mAdapter = FaqAdapter()
    private var mFirebaseAnalytics = AppFirebaseAnalytics()
    private var faqJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq)
        // The session must be initialised before getAnalyticsId is read on the next line.
        session.init(this)
        mFirebaseAnalytics.init(this, session.getAnalyticsId(), "Account_faq")
        val args = intent.extras
        // The !! throws if the intent has no extras or no "title", so callers must pass both;
        // after that, args is known to be non-null for the coroutine below.
        setToolbar(args?.getString("title")!!)
        // GlobalScope is not tied to this activity's lifecycle, which is why the Job is stored for
        // cancelling in onDestroy.
        faqJob = GlobalScope.launch(Dispatchers.Main) {
            // Bundle.getInt returns 0 when "id" is absent.
            getInfo(args.getInt("id"))
        }
    }

    override fun onDestroy() {
        // Cancelling here stops a pending request from touching views after the activity is gone.
        faqJob?.cancel()
        super.onDestroy()
    }

    private fun setToolbar(title: String) {
        val toolbar = findViewById<Toolbar>(R.id.main_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        supportActionBar?.title = title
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

    private suspend fun getInfo(faqTypeId: Int) {
        try {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.rvFaqs)?.visibility = View.GONE
            // Server-side filter on category, e.g. id 3 gives {"where":{"FAQTypeId":3}}.
            val filter = "{\"where\":{\"FAQTypeId\":$faqTypeId}}"
            // Suspends on the main dispatcher until the request completes, so the UI work below
            // runs on the main thread.
            val respo = RetrofitClient.buildService(AdminServices::class.java).getFaqs(filter).await()
            respo?.let {
                // Loads the entries into the adapter and registers this activity as the receiver
                // of row clicks.
                mAdapter.FaqAdapter(it, this)
                rvFaqs.setHasFixedSize(true)
                rvFaqs.layoutManager = LinearLayoutManager(this)
                rvFaqs.adapter = mAdapter
            } ?: kotlin.run {
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
                Handler().postDelayed({ this.finish() }, 1000)
            }
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            findViewById<RecyclerView>(R.id.rvFaqs)?.visibility = View.VISIBLE
        } catch (e: Exception) {
            // Rethrowing lets cancellation from onDestroy end the coroutine without showing an
            // error or scheduling finish.
            if (e is CancellationException) throw e
            e.printStackTrace()
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            findViewById<RecyclerView>(R.id.rvFaqs)?.visibility = View.GONE
            Handler().postDelayed({ this.finish() }, 1000)
        }
    }

    /**
     * Toggles on the answer container's current visibility, switching the arrow icon to match: up
     * while expanded, drop-down while collapsed.
     */
    override fun onFaqClick(item: FaqResponse, view: RelativeLayout) {
        val imgArrow = view.findViewById<ImageView>(R.id.imgArrow)
        val ll = view.findViewById<LinearLayout>(R.id.llAnswerContainer)

        if (ll.visibility == View.GONE) {
            imgArrow.setImageResource(R.drawable.ic_arrow_up)
            ll.visibility = View.VISIBLE
        } else {
            imgArrow.setImageResource(R.drawable.ic_arrow_drop_down)
            ll.visibility = View.GONE
        }
    }

}
