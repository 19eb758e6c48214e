/*
 * Shows a screen where the user rates the dealer of one order, with the dealer's name and circular
 * photo taken from the launching intent. Tapping Accept starts a main-thread coroutine that runs
 * rateDealerService. That method checks the star rating and comment locally, then suspends on the
 * rating request. The launching screen gets RESULT_OK only when the server reports the rating as
 * created, and RESULT_CANCELED when the user goes back.
 */
package com.ixtetec.Activities.AccountOptions.Orders

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.caldatra.Network.DealerRetrofitClient
import com.caldatra.Network.DealerServices
import com.caldatra.Network.RatingRequest
import com.caldatra.R
import com.google.android.material.snackbar.Snackbar

import kotlinx.android.synthetic.main.activity_rate_service.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class RateServiceActivity : AppCompatActivity() {
    var orderId: Int = 0
    var fullName = ""
    var photoUrl = ""
    var imageDealer = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rate_service)
        setToolbar()
        val extras = intent.extras
        // Missing extras fall back to 0 and empty strings, so a launch without extras still
        // renders and sends orderId 0.
        orderId = extras?.getInt("orderId") ?: 0
        fullName = extras?.getString("fullName") ?: ""
        photoUrl = extras?.getString("photoUrl") ?: ""

        tvFullNameDealer.text = fullName

        btnAccept.setOnClickListener {
            // Disabled before launching so repeated taps cannot send duplicate ratings. It is
            // re-enabled only after a validation failure, a rating not created or an exception.
            btnAccept.isEnabled = false
            GlobalScope.launch(Dispatchers.Main) {
                rateDealerService()
            }

        }

        // The photo is cached on disk and center-cropped. It shows the avatar placeholder while
        // loading or when the URL is empty, and the circle crop is applied on top.
        val options = RequestOptions()
        options.diskCacheStrategy(DiskCacheStrategy.ALL)
        options.centerCrop()
        options.placeholder(com.caldatra.R.drawable.ic_avatar_placeholder)
        Glide.with(this)
                .load(photoUrl)
                .apply(options)
                .transform(CircleCrop())
                .into(imgProfileDealer)
    }

    private fun setToolbar() {
        setSupportActionBar(main_toolbar as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(com.caldatra.R.drawable.ic_back)
        supportActionBar?.title = "Calificar repartidor"
    }

    override fun onBackPressed() {
        super.onBackPressed()
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
    }

    /**
     * The toolbar's up arrow ends the screen with the same cancelled result as the back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                setResult(Activity.RESULT_CANCELED, Intent())
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on the main dispatcher, so it can touch views directly before and after the suspending
     * network call.
     */
    suspend fun rateDealerService() {
        try {
            progressBar.visibility = View.VISIBLE
            // Raises the progress bar above sibling views so it stays visible over the form.
            progressBar.bringToFront()

            var message = ""
            var isValid = true

            val comments = etComments.text.toString().trim()
            // The rating is truncated to an Int, so half a star (0.5) becomes 0 and counts as no
            // rating.
            if (ratingBar.rating.toInt() == 0) {
                message = "Favor de seleccionar una calificación"
                isValid = false
            }

            // The comment message is set only if no message exists yet. With 0 stars and an empty
            // comment, only the rating message is shown.
            if (comments.isEmpty()) {
                isValid = false
                if (message.isEmpty()) message = "Favor de capturar un comentario"
            }

            if (!isValid) {
                progressBar.visibility = View.GONE
                btnAccept.isEnabled = true
                Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show()
                return
            }

            val rateRequest = RatingRequest(
                    rating = ratingBar.rating.toInt(),
                    feedback = comments,
                    orderId = orderId)

            // await suspends this coroutine without blocking the UI thread. A network or parsing
            // failure throws and is handled by the catch block.
            val result = DealerRetrofitClient
                    .buildService(DealerServices::class.java, this)
                    .setRating(rateRequest)
                    .await()

            progressBar.visibility = View.GONE
            // Only a created flag from the server closes the screen. Any other reply keeps the
            // form so the user can retry.
            if (result.created) {
                setResult(Activity.RESULT_OK, Intent())
                finish()
            } else {
                btnAccept.isEnabled = true
                Snackbar.make(findViewById(android.R.id.content), getString(com.caldatra.R.string.transactionError), Snackbar.LENGTH_SHORT).show()
            }
        } catch (exception: Exception) {
            // Failures re-enable Accept and hide the progress bar so the user can submit again.
            btnAccept.isEnabled = true
            progressBar.visibility = View.GONE
            Snackbar.make(findViewById(android.R.id.content), getString(com.caldatra.R.string.transactionError), Snackbar.LENGTH_SHORT).show()
            exception.printStackTrace()
        }

    }
}
