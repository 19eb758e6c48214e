/*
 * Drives the municipality spinner from the state spinner, one level above
 * MunicipalitySelectedListener. Position 0 disables the municipality spinner, puts one empty
 * adapter on both the municipality and branch spinners, and hides the store details. Any other
 * position records the chosen state and clears both lower spinners if it changed. It then fills
 * the municipality spinner with the state's zone names. The municipalityList it writes is what
 * MunicipalitySelectedListener indexes.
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
 * The ObjectRef receives every adapter built here, including the one shared by both lower
 * spinners.
 */
class StateSelectedListener(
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
        // Entry 0 is the placeholder, the states start at index 1
        if (model == 0) {
            // Disabling the municipality spinner blocks picking a municipality until a state is
            // chosen.
            val spinner: Spinner? =
                activity.findViewById<View>(R.id.spnClickAndCollectMunicipality) as Spinner?
            spinner?.isEnabled = false

            arrayAdapter.element =
                ArrayAdapter(
                    activity,
                    android.R.layout.simple_spinner_item,
                    ArrayList<String>()
                )
            arrayAdapter.element.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            val spinner2: Spinner =
                activity.findViewById<View>(R.id.spnClickAndCollectMunicipality) as Spinner
            spinner2.adapter = arrayAdapter.element

            // The same empty adapter instance serves the branch spinner, so both lists are cleared
            // together.
            val spinner3: Spinner =
                activity.findViewById<View>(R.id.spnClickAndCollectBranch) as Spinner
            spinner3.adapter = arrayAdapter.element

            val tvStoreName: TextView? = activity.findViewById(R.id.tvStoreName)
            tvStoreName?.visibility = View.GONE
            val tvStoreAddress: TextView? = activity.findViewById(R.id.tvStoreAddress)
            tvStoreAddress?.visibility = View.GONE
            val tvGoogleMaps: TextView? = activity.findViewById(R.id.tvGoogleMaps)
            tvGoogleMaps?.visibility = View.GONE
        } else {
            val spinner: Spinner? =
                activity.findViewById<View>(R.id.spnClickAndCollectMunicipality) as Spinner?
            spinner?.isEnabled = true

            // Previous state kept to tell a real change from a reselection.
            val stateSelected = activity.stateSelected
            // Position 1 maps to stateList[0]; the placeholder occupies position 0.
            activity.stateSelected = activity.stateList[model - 1]
            // On a change the branch spinner is emptied too, since its stores belonged to the old
            // state's municipality.
            if (stateSelected != activity.stateSelected) {
                arrayAdapter.element =
                    ArrayAdapter(activity, android.R.layout.simple_spinner_item, ArrayList<String>())
                arrayAdapter.element.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                val spinner2: Spinner =
                    activity.findViewById<View>(R.id.spnClickAndCollectMunicipality) as Spinner
                spinner2.adapter = arrayAdapter.element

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

            // Zones of the state become the municipality list indexed later with model - 1.
            activity.municipalityList = activity.stateSelected!!.zones

            val searchProductList: MutableList<String> = ArrayList()

            // Placeholder at position 0 matches the model == 0 branch of
            // MunicipalitySelectedListener.
            searchProductList.add("Selecciona una ciudad")

            for (item in activity.municipalityList) {
                // Zones with a null name are left out of the spinner.
                item.name?.let { name -> searchProductList.add(name) }
            }

            arrayAdapter.element =
                ArrayAdapter(
                    activity,
                    android.R.layout.simple_spinner_item,
                    searchProductList
                )
            arrayAdapter.element.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            val spinner2: Spinner =
                activity.findViewById<View>(R.id.spnClickAndCollectMunicipality) as Spinner
            // Only the municipality spinner gets the new list; the branch spinner waits for a
            // municipality choice.
            spinner2.adapter = arrayAdapter.element
        }
    }

    /**
     * No-op: nothing is reset when the selection is cleared.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
