/*
 * Keeps a dependent store spinner in step with the municipality picked in the spinner this
 * listener is attached to. Every pick first hides the store details and pulls the map camera back
 * to a wide view. Picking the placeholder at position 0 empties and disables the store spinner.
 * Any other pick fills the store spinner with a prompt plus the municipality's store names, and
 * may preselect the store held in the owner's selectedStoreMap. The storesList it writes on the
 * owner is the same list StoreSpinnerListener later indexes.
 */
package com.caldatra.Activities.Checkout

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.caldatra.Network.ZonesStores
import com.caldatra.R
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import java.util.Locale

class BranchSpinnerListener(private val owner: QuickShoppingActivity) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, l: Long) {
        // Details from a store in the previously chosen municipality are hidden on every pick, so
        // they never stay on screen for a different municipality.
        owner.findViewById<LinearLayout?>(R.id.llStoreInfoContainer)?.visibility = View.GONE
        var mexicoCenter = LatLng(23.5806629, -102.4848047)
        owner.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mexicoCenter, 4.1f))

        // Position 0 is the placeholder entry, so there are no stores to offer and any earlier
        // store choice is cleared.
        if (position == 0) {
            owner.findViewById<Spinner?>(R.id.spnClickAndCollectBranch)?.isEnabled = false
            owner.findViewById<Spinner?>(R.id.spnClickAndCollectBranch)?.adapter = null
            owner.findViewById<TextView?>(R.id.tvSelectedStoreLabel)?.visibility = View.GONE
            owner.findViewById<LinearLayout?>(R.id.llClickAndCollectStoreSpinner)?.visibility = View.GONE
            owner.storeSelected = null
        } else {
            // The spinner's entry 0 is the placeholder, hence the offset: position 3 reads
            // municipalityList[2].
            owner.municipalitySelected = owner.municipalityList[position - 1]
            if (owner.municipalitySelected != null) {
                // StoreSpinnerListener reads storesList[position - 1], so this list must match the
                // adapter built below entry for entry.
                owner.storesList = owner.municipalitySelected!!.stores
                val spinnerBranchesStartArray = arrayListOf<String>()
                // The prompt at index 0 shifts each store down one: storesList[i] shows at spinner
                // position i + 1.
                spinnerBranchesStartArray.add("Selecciona una tienda")
                owner.storesList.forEach { store ->
                    spinnerBranchesStartArray.add(store.name)
                }
                val spnBranches = ArrayAdapter<String>(owner, android.R.layout.simple_spinner_item, spinnerBranchesStartArray)
                spnBranches.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                owner.findViewById<Spinner?>(R.id.spnClickAndCollectBranch)?.adapter = spnBranches
                owner.findViewById<Spinner?>(R.id.spnClickAndCollectBranch)?.isEnabled = true
                owner.findViewById<TextView?>(R.id.tvSelectedStoreLabel)?.visibility = View.VISIBLE
                owner.findViewById<LinearLayout?>(R.id.llClickAndCollectStoreSpinner)?.visibility = View.VISIBLE
                // Preselect the store held in selectedStoreMap, if any
                if (owner.selectedStoreMap != null) {
                    // Names are compared in upper case with the default locale, so "centro"
                    // matches "Centro".
                    var storeFound = false
                    owner.storesList.apply {
                        if (size > 0) {
                            var mStore: ZonesStores?
                            var it = 0
                            do {
                                mStore = get(it)
                                if (mStore.name.uppercase(Locale.getDefault()) == owner.selectedStoreMap!!.name.uppercase(Locale.getDefault())) {
                                    storeFound = true
                                    // The selection is it + 1 because of the prompt at index 0,
                                    // and clearing selectedStoreMap means the preselection is used
                                    // only once.
                                    owner.findViewById<Spinner?>(R.id.spnClickAndCollectBranch)?.setSelection(it + 1)
                                    owner.selectedStoreMap = null
                                }
                                it += 1
                            } while (!storeFound && it < size)
                        }
                    }
                    // When the list has stores but none matches, the pending selection is dropped;
                    // with an empty list it is kept.
                    if (!storeFound && owner.storesList.isNotEmpty()) owner.selectedStoreMap = null
                }
            } else {
                // With no municipality object there is nothing to list, so the store spinner is
                // left empty and disabled.
                owner.findViewById<Spinner?>(R.id.spnClickAndCollectBranch)?.isEnabled = false
                owner.findViewById<Spinner?>(R.id.spnClickAndCollectBranch)?.adapter = null
            }
        }
    }
    override fun onNothingSelected(parent: AdapterView<*>?) { /* Do nothing */ }
}
