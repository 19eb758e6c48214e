/*
 * Builds the about and support screen. Some rows open an outside target (the Play Store listing,
 * Instagram or Facebook). The other rows open a WebViewActivity page whose URL is the
 * baseURLInstance string plus a page path. The app's version name is read from its package info
 * and shown. A support block is loaded from the admin service in a MainScope coroutine that is
 * started in onCreate and cancelled in onDestroy. getInfo either binds the first returned block's
 * title, description and support types to a vertical list, or hides those three views when the
 * response is empty or the call throws.
 */
package com.caldatra.Activities.AccountOptions.Us

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import com.caldatra.Adapters.SupportAdapter
import com.caldatra.Network.AdminServices
import com.caldatra.Network.RetrofitClient
import com.caldatra.R
import com.caldatra.Utils.Session
import kotlinx.android.synthetic.main.activity_us.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class UsActivity : AppCompatActivity() {

    private lateinit var session: Session
    /**
     * Given the support types only after a successful load, at which point it is also attached to
     * rvSupport.
     */
    private var mAdapter = SupportAdapter()
    private val uiScope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_us)
        setToolbar()

        containerGooglePlay?.setOnClickListener {
            try {
                val uri1 = "market://details?id=$packageName"
                val uri = Uri.parse(uri1)
                val goToMarket = Intent(Intent.ACTION_VIEW, uri)

                // NO_HISTORY keeps the store page off the back stack once the user leaves it;
                // NEW_DOCUMENT with MULTIPLE_TASK opens the page as its own task.
                goToMarket.addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                )

                // If no app handles the market: scheme, the same listing is opened over http. Any
                // other exception, including one from that fallback, is only logged by the outer
                // catch.
                try {
                    startActivity(goToMarket)
                } catch (e: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
                        )
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        containerAboutUsGo?.setOnClickListener {
            // Each web row passes a title and the joined URL as extras; CLEAR_TOP reuses a
            // WebViewActivity already in the stack instead of stacking another one.
            val url: String = getString(R.string.baseURLInstance) + getString(R.string.urlNosotros)
            val i = Intent(this, WebViewActivity::class.java)
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            i.putExtra("title", "Acerca de nosotros")
            i.putExtra("url", url)
            startActivity(i)
        }

        containerPrivacyPolicies?.setOnClickListener {
            val url: String = getString(R.string.baseURLInstance) + getString(R.string.privacidad)
            val i = Intent(this, WebViewActivity::class.java)
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            i.putExtra("title", "Política de privacidad")
            i.putExtra("url", url)
            startActivity(i)
        }

        containerTermsAndConditions?.setOnClickListener {
            val url: String = getString(R.string.baseURLInstance) + getString(R.string.terminos)
            val i = Intent(this, WebViewActivity::class.java)
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            i.putExtra("title", "Términos y condiciones")
            i.putExtra("url", url)
            startActivity(i)
        }

        containerFaqGo?.setOnClickListener {
            val url: String = getString(R.string.baseURLInstance) + getString(R.string.urlFaqs)
            val i = Intent(this, WebViewActivity::class.java)
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            i.putExtra("title", "Preguntas frecuentess")
            i.putExtra("url", url)
            startActivity(i)
        }

        containerInstagramGo?.setOnClickListener {
            val url = getString(R.string.instagram)
            val uri = Uri.parse(url)
            val instagramIntent = Intent(Intent.ACTION_VIEW, uri)

            // Limiting the intent to the Instagram package makes startActivity throw when that app
            // is missing, and the catch then sends the same URL to any viewer.
            instagramIntent.setPackage("com.instagram.android")

            try {
                startActivity(instagramIntent)
            } catch (e: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }

        containerFacebookGo?.setOnClickListener {
            // Opens the page in the Facebook app when it is installed, otherwise in the browser
            val facebookIntent: Intent
            val urlFb = getString(R.string.facebookUrl)
            try {
                val applicationInfo = packageManager.getApplicationInfo("com.facebook.katana", 0)
                if (applicationInfo.enabled) {
                    facebookIntent = Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=$urlFb"))
                    startActivity(facebookIntent)
                }
            } catch (e: PackageManager.NameNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(urlFb)))
                e.printStackTrace()
            }
        }

        session = Session()
        session.init(this)

        // uiScope is cancelled in onDestroy, so the request does not outlive the screen.
        // Dispatchers.Main keeps the view updates on the UI thread.
        uiScope.launch(Dispatchers.Main) {
            getInfo()
        }

        try {
            // The label is made visible only after this lookup of the app's own package succeeds.
            val pInfo: PackageInfo = this.packageManager.getPackageInfo(packageName, 0)
            val version = pInfo.versionName
            tvVersion.text = "Versión $version"
            tvVersion.visibility = View.VISIBLE
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

    }

    override fun onDestroy() {
        // Once cancelled, a MainScope cannot launch new coroutines, so this runs only at the end
        // of the activity's life.
        uiScope.cancel()
        super.onDestroy()
    }

    private fun setToolbar() {
        findViewById<Toolbar>(R.id.main_toolbar).let {
            setSupportActionBar(it)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        }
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

    private suspend fun getInfo() {
        try {
            // This is a JSON where clause on blockTypeId, sent to getSupport as a plain string.
            val cf = "{\"where\":{\"blockTypeId\":13}}"
            val service = RetrofitClient.buildService(AdminServices::class.java)
            val call = service.getSupport(cf)
            // await suspends this main-dispatched coroutine until the response arrives. A null or
            // empty list hides the header and the list; otherwise only element 0 is used.
            val supportResponse = call.await()
            if (supportResponse != null && supportResponse.isNotEmpty()) {
                tvTitle?.text = supportResponse[0].title
                tvDescription?.text = supportResponse[0].description

                val rSupport = supportResponse[0].configs

                // configs is asserted non-null, so a block without configs throws here and falls
                // into the catch, which hides the same three views as an empty response.
                mAdapter.SupportAdapter(rSupport!!.supportType, this)
                rvSupport?.setHasFixedSize(true)
                rvSupport?.layoutManager = LinearLayoutManager(this)
                rvSupport?.adapter = mAdapter

            } else {
                tvTitle?.visibility = View.GONE
                tvDescription?.visibility = View.GONE
                rvSupport?.visibility = View.GONE
            }

        } catch (e: Exception) {
            e.printStackTrace()
            tvTitle?.visibility = View.GONE
            tvDescription?.visibility = View.GONE
            rvSupport?.visibility = View.GONE
        }
    }

}
