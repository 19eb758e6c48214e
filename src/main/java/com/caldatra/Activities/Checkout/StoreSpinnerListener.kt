/*
 * Shows the details of the store picked in the store spinner and centers the map on it. It reads
 * the owner's storesList, which BranchSpinnerListener fills with the prompt at position 0. Picking
 * a store sets storeSelected, writes its name and a one-line-per-part address, and zooms the
 * camera in on it. Picking the prompt clears storeSelected, hides the details and resets the
 * camera to the wide default view.
 */
package com.caldatra.Activities.Checkout

import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.TextView
import com.caldatra.R
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng

class StoreSpinnerListener(private val owner: QuickShoppingActivity) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, l: Long) {
        if (position != 0) { // If is not default entry
            val llStoreInfoContainer = owner.findViewById<LinearLayout?>(R.id.llStoreInfoContainer)
            // The offset skips the prompt entry: position 2 reads storesList[1].
            owner.storeSelected = owner.storesList[position - 1]
            if (owner.storeSelected != null) {
                // Each part becomes an empty string when its field is empty, so missing fields add
                // no stray separators.
                val strStreet = if (owner.storeSelected!!.street.isEmpty()) { "" } else { owner.storeSelected!!.street }
                val strNumber = if (owner.storeSelected!!.exteriorNumber.isEmpty()) { "" } else { " #${owner.storeSelected!!.exteriorNumber}\n" }
                val strCity = if (owner.storeSelected!!.municipality.isEmpty()) { "" } else { "${owner.storeSelected!!.municipality}," }
                val strState = if (owner.storeSelected!!.state.isEmpty()) { "" } else { " ${owner.storeSelected!!.state}." }
                val strCountry = if (owner.storeSelected!!.country.isEmpty()) { "" } else { " ${owner.storeSelected!!.country}\n" }
                val strPostalCode = if (owner.storeSelected!!.zip.isEmpty()) { "" } else { "C.P ${owner.storeSelected!!.zip}." }
                val strPhone = if (owner.storeSelected!!.phone.isEmpty()) { "" } else { " Tel: ${owner.storeSelected!!.phone}" }
                // Example: street "Juarez", number "12", state "Jalisco", zip "44100", others
                // empty gives "Juarez #12\n Jalisco.C.P 44100."
                val storeLocation = "$strStreet$strNumber$strCity$strState$strCountry$strPostalCode$strPhone"
                owner.findViewById<TextView?>(R.id.tvStoreName)?.text = owner.storeSelected!!.name
                owner.findViewById<TextView?>(R.id.tvStoreAddress)?.text = storeLocation
                llStoreInfoContainer?.visibility = View.VISIBLE
                // Move map camera to store location
                val storeMargin = LatLng(owner.storeSelected!!.lat, owner.storeSelected!!.lng)
                // Uses a close zoom on the store's coordinates, unlike the wide 4.1 zoom used when
                // no store is shown.
                owner.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(storeMargin, 17.0f))
            } else {
                llStoreInfoContainer?.visibility = View.GONE
                // If no store is selected, reset map camera to default zoom out
                val mexicoCenter = LatLng(23.5806629, -102.4848047)
                owner.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mexicoCenter, 4.1f)) // Default zoom level
            }
        } else { // If is default entry
            owner.storeSelected = null
            owner.findViewById<LinearLayout?>(R.id.llStoreInfoContainer)?.visibility = View.GONE
            // Also reset the map when "Selecciona una tienda" is chosen
            val mexicoCenter = LatLng(23.5806629, -102.4848047)
            owner.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mexicoCenter, 4.1f)) // Default zoom level
        }
    }
    override fun onNothingSelected(parent: AdapterView<*>?) { /* Do nothing */ }
}
