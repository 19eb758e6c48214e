/*
 * Shows pickup details for the chosen branch: any position but 0 stores the matching entry of
 * storesList as storeSelected, fills the name and address views and makes them and the maps link
 * visible.
 */
package com.caldatra.Activities.ConfirmShopping

import com.caldatra.Activities.Checkout.QuickShoppingActivity
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import com.caldatra.R

class StoreSelectedListener(private val activity: QuickShoppingActivity) :
    AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>, view: View?, model: Int, l: Long) {
        // Entry 0 is the placeholder and shows nothing
        if (model != 0) {
            // Position 2 reads storesList[1], the list MunicipalitySelectedListener last set.
            activity.storeSelected = activity.storesList[model - 1]

            // Builds three lines, e.g. street Main, number 5 gives 'Main #5', then municipality,
            // state and country, then postal code and phone.
            val storeAddress = TextUtils.concat(
                activity.storeSelected!!.street +
                        " #" + activity.storeSelected!!.exteriorNumber,
                "\n",
                activity.storeSelected!!.municipality + ", " +
                        activity.storeSelected!!.state + ". " +
                        activity.storeSelected!!.country,
                "\n",
                "C.P. " + activity.storeSelected!!.zip + ". Tel: " + activity.storeSelected!!.phone
            ).toString()

            val tvStoreName: TextView? = activity.findViewById(R.id.tvStoreName)
            val storeName = "Recoge en: " + activity.storeSelected!!.name
            tvStoreName?.text = storeName

            val tvStoreAddress: TextView? = activity.findViewById(R.id.tvStoreAddress)
            tvStoreAddress?.text = storeAddress

            // Position 0 never hides these; the other listeners do that.
            tvStoreName?.visibility = View.VISIBLE
            tvStoreAddress?.visibility = View.VISIBLE
            val tvGoogleMaps: TextView? = activity.findViewById(R.id.tvGoogleMaps)
            tvGoogleMaps?.visibility = View.VISIBLE
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
