/*
 * Drives the branch spinner from the municipality spinner. Position 0 disables the branch spinner,
 * gives it an empty adapter and hides the store details. Any other position records the chosen
 * municipality and fills the branch spinner with its store names. The storesList it sets on the
 * activity is what StoreSelectedListener indexes afterwards.
 */
package com.caldatra.Activities.ConfirmShopping

import com.caldatra.Activities.Checkout.QuickShoppingActivity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import com.caldatra.R
import kotlin.jvm.internal.Ref

/**
 * Each adapter it builds is written into the ObjectRef, so the caller holding that reference can
 * read the adapter last given to the branch spinner.
 */
class MunicipalitySelectedListener(
    private val activity: QuickShoppingActivity,
    private val arrayAdapter: Ref.ObjectRef<ArrayAdapter<String>>
) :
    AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>,
        view: View?,
        model: Int,
        l: Long
    ) {
        // Entry 0 is the placeholder, the municipalities start at index 1
        if (model == 0) {
            val spinner2: Spinner =
                activity.findViewById<View>(R.id.spnClickAndCollectBranch) as Spinner
            spinner2.isEnabled = false

            // An empty list leaves no stale branches to pick while no municipality is chosen.
            arrayAdapter.element =
                ArrayAdapter(activity, android.R.layout.simple_spinner_item, ArrayList<String>())
            arrayAdapter.element.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            val spinner3: Spinner =
                activity.findViewById<View>(R.id.spnClickAndCollectBranch) as Spinner
            spinner3.adapter = arrayAdapter.element

            // Lookups are nullable, so a layout without these views is tolerated.
            val tvStoreName: TextView? = activity.findViewById(R.id.tvStoreName)
            tvStoreName?.visibility = View.GONE
            val tvStoreAddress: TextView? = activity.findViewById(R.id.tvStoreAddress)
            tvStoreAddress?.visibility = View.GONE
            val tvGoogleMaps: TextView? = activity.findViewById(R.id.tvGoogleMaps)
            tvGoogleMaps?.visibility = View.GONE
        } else {
            val spinner2: Spinner =
                activity.findViewById<View>(R.id.spnClickAndCollectBranch) as Spinner
            spinner2.isEnabled = true

            // The old value is kept only to detect whether the municipality actually changed.
            val municipalitySelected = activity.municipalitySelected
            // Positions are shifted by the placeholder: position 3 reads municipalityList[2].
            activity.municipalitySelected = activity.municipalityList[model - 1]
            // Store details are hidden only on a real change, so reselecting the same municipality
            // does not hide them here.
            if (municipalitySelected != activity.municipalitySelected) {
                arrayAdapter.element =
                    ArrayAdapter(activity, android.R.layout.simple_spinner_item, ArrayList<String>())
                arrayAdapter.element.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                val spinner3: Spinner =
                    activity.findViewById<View>(R.id.spnClickAndCollectBranch) as Spinner
                spinner3.adapter = arrayAdapter.element

                val tvStoreName: TextView? = activity.findViewById(R.id.tvStoreName)
                tvStoreName?.visibility = View.GONE
                val tvStoreAddress: TextView? = activity.findViewById(R.id.tvStoreAddress)
                tvStoreAddress?.visibility = View.GONE
                val tvGoogleMaps: TextView? = activity.findViewById(R.id.tvGoogleMaps)
                tvGoogleMaps?.visibility = View.GONE
            }

            activity.storesList = activity.municipalitySelected!!.stores

            val searchProductList: MutableList<String> = ArrayList()

            // The placeholder takes position 0, which is why StoreSelectedListener reads store
            // positions with model - 1.
            searchProductList.add("Selecciona una tienda")

            for (item in activity.storesList) {
                // Stores without a name add no entry.
                item.name?.let { name -> searchProductList.add(name) }
            }

            arrayAdapter.element =
                ArrayAdapter(
                    activity,
                    android.R.layout.simple_spinner_item,
                    searchProductList
                )
            arrayAdapter.element.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            val spinner3: Spinner =
                activity.findViewById<View>(R.id.spnClickAndCollectBranch) as Spinner
            spinner3.adapter = arrayAdapter.element
        }
    }

    /**
     * No-op: the municipality and store lists stay as last set.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
