/*
 * Watches a postal-code field: once its text reaches five characters it asks
 * ProductDetailActivity.setLocation to fill the state, city and municipality views, and any other
 * length clears state and city.
 */
package com.ixtetec.Activities.Products

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DialogLocationWatcher(
    private val etState: EditText,
    private val etCity: EditText,
    private val activity: ProductDetailActivity,
    private val cointainerMunicipality: LinearLayout
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {}

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    /**
     * Runs on every edit; count == 5 also matches pasting five characters into a field that
     * already held text, for example ending at length 7.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // A complete postal code has 5 digits; look up its location
        if (s!!.length == 5 || count == 5) {
            // Launched on the main dispatcher so that setLocation can update the views it is
            // given.
            GlobalScope.launch(Dispatchers.Main) {
                activity.setLocation(s.toString(), etState, etCity, cointainerMunicipality)
            }
        } else {
            etState.setText("")
            etCity.setText("")
        }
    }
}
