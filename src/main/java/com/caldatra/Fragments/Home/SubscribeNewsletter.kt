/*
 * Sends one email address to the newsletter subscription endpoint through a service built from the
 * fragment's context, then reports the result in a Snackbar on the fragment's view.
 */
package com.caldatra.Fragments.Home

import android.widget.EditText
import com.caldatra.Network.AdminServices
import com.caldatra.Network.DataNewsletter
import com.caldatra.Network.NewsletterRequest
import com.caldatra.Network.RetrofitClient
import com.caldatra.R
import com.google.android.material.snackbar.Snackbar
import kotlin.coroutines.cancellation.CancellationException

/**
 * Subscribes the email to the newsletter; on success the field is cleared.
 */
internal suspend fun subscribeNewsletter(fragment: HomeFragment, email: String) {
    try {
        val response = RetrofitClient.buildService(AdminServices::class.java, fragment.requireContext())
            .subscribeToNewsletter(DataNewsletter(NewsletterRequest(email))).await()
        // A completed call whose subscribed flag is false counts as a failure and shows the
        // generic unexpected_error text.
        if (response.subscribed) {
            fragment.view?.findViewById<EditText>(R.id.etNewsletter)?.setText("")
            Snackbar.make(fragment.requireView(), "¡Gracias! Ya estás suscrito a nuestro boletín", Snackbar.LENGTH_SHORT).show()
        } else {
            Snackbar.make(fragment.requireView(), fragment.getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine still stops; every other exception is logged
        // and reported to the user.
        if (e is CancellationException) throw e
        e.printStackTrace()
        // The failure path checks view for null and shows nothing when the fragment no longer has
        // a view.
        fragment.view?.let { Snackbar.make(it, fragment.getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show() }
    }
}
