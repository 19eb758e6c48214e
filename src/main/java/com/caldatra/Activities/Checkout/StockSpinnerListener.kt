/*
 * Each state selection first hides the store info window and recenters the map, then branches on
 * the placeholder row. It works on activity-owned state (stateList, stateSelected,
 * municipalityList, storeSelected, selectedStoreMap), so the municipality spinner always reflects
 * the last state chosen here. A store picked on the map survives a state change only if that state
 * has a zone with its municipality name.
 */
package com.caldatra.Activities.Checkout

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.caldatra.R
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import java.util.Locale

/**
 * Listener del spinner de estados: al elegir un estado llena el spinner de ciudades
 * y, si hay una tienda elegida en el mapa, selecciona su municipio; en la posición 0
 * limpia la selección.
 */
class StockSpinnerListener(
    private val activity: QuickShoppingActivity
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // Ocultar cualquier info window abierta si el container existe
        val infoWindowContainer = activity.findViewById<LinearLayout>(R.id.llStoreInfoContainer)
        infoWindowContainer?.visibility = View.GONE

        // Resetear vista del mapa cuando se cambia la selección
        val mexicoCenter = LatLng(23.5806629, -102.4848047)
        activity.mMap.moveCamera(
            CameraUpdateFactory.newLatLngZoom(mexicoCenter, 4.1f)
        )
        // Disabling and emptying both downstream spinners keeps a stale municipality or branch
        // from staying selectable after the placeholder is chosen.
        if (position == 0) {
            activity.findViewById<Spinner?>(R.id.spnClickAndCollectMunicipality)?.isEnabled = false
            activity.findViewById<Spinner?>(R.id.spnClickAndCollectMunicipality)?.adapter = null
            activity.findViewById<Spinner?>(R.id.spnClickAndCollectBranch)?.adapter = null
            activity.findViewById<TextView?>(R.id.tvSelectedMunicipalityLabel)?.visibility = View.GONE
            activity.findViewById<LinearLayout?>(R.id.llClickAndCollectMunicipalitySpinner)?.visibility = View.GONE
            activity.findViewById<TextView?>(R.id.tvSelectedStoreLabel)?.visibility = View.GONE
            activity.findViewById<LinearLayout?>(R.id.llClickAndCollectStoreSpinner)?.visibility = View.GONE
            activity.storeSelected = null
        } else {
            // Row 0 is the placeholder, so spinner position 3 maps to stateList[2].
            activity.stateSelected = activity.stateList[position - 1]
            if (activity.stateSelected != null) {
                activity.municipalityList = activity.stateSelected!!.zones
                val ciudadesList = ArrayList<String>()
                // The placeholder shifts every zone one row down: the zone at municipalityList[i]
                // sits at adapter position i + 1.
                ciudadesList.add("Selecciona una ciudad")
                for (zones in activity.municipalityList) {
                    ciudadesList.add(zones.name)
                }

                val stateAdapter =
                    ArrayAdapter(
                        activity,
                        android.R.layout.simple_spinner_item,
                        ciudadesList
                    )

                stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

                activity.findViewById<Spinner?>(R.id.spnClickAndCollectMunicipality)?.adapter = stateAdapter
                activity.findViewById<Spinner?>(R.id.spnClickAndCollectMunicipality)?.isEnabled = true
                activity.findViewById<TextView?>(R.id.tvSelectedMunicipalityLabel)?.visibility = View.VISIBLE
                activity.findViewById<LinearLayout?>(R.id.llClickAndCollectMunicipalitySpinner)?.visibility = View.VISIBLE
                // flag ends true when the map store's municipality was found, or when the state
                // has no zones to compare against.
                var flag = false
                if (activity.selectedStoreMap != null) {
                    val max = activity.municipalityList.size
                    // Seleccionar el municipio de la tienda elegida en el mapa
                    if (max > 0) {
                        var contador = 0

                        // contador is incremented before the comparison, so it is already the
                        // adapter position: a match at municipalityList[1] leaves contador at 2,
                        // which skips the placeholder row.
                        do {
                            contador++
                            if (activity.municipalityList[contador - 1].name.uppercase(Locale.getDefault()) == activity.selectedStoreMap!!.municipality!!.uppercase(Locale.getDefault())) {
                                activity.findViewById<Spinner?>(R.id.spnClickAndCollectMunicipality)?.setSelection(contador)
                                flag = true
                                break
                            }
                        } while (contador < max)
                    } else {
                        // With no zones there is nothing to compare, so the map selection is kept.
                        flag = true
                    }
                    if (!flag) {
                        // No zone matched the store's municipality, so the map-picked store is
                        // dropped.
                        activity.selectedStoreMap = null
                    }
                }
            }
        }
    }

    /**
     * Clearing the selection needs no handling here.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
