/*
 * Exercises the address list, new-address and new-card screens of the ixtetec package, each
 * started directly by start. Every test begins from Ui.reset, with the device placed by
 * TestHost.deviceAt and the NoMatchGeocoder shadow in place. Outcomes are read from the result
 * intent, from a snack, or from the user record returned by Ui.user.
 */
package com.caldatra.Orders

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.caldatra.R
import com.caldatra.TestHost
import com.caldatra.TestHost.start
import com.caldatra.TestHost.waitUntil
import com.google.android.gms.maps.model.LatLng
import com.ixtetec.Activities.Address.AddressListActivity
import com.ixtetec.Activities.Address.NewAddressActivity
import com.ixtetec.Activities.Cards.NewCardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The ixtetec address and card screens, started by intent. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NoMatchGeocoder::class])
class IxtetecAddressCardTest {
    @After fun tearDown() = Ui.restore()

    @Before fun setUp() {
        Ui.reset()
        // The device position is set before any screen starts. The saved pin below is expected to
        // differ from this position.
        TestHost.deviceAt(20.6767, -103.3475)
    }

    /**
     * Sets the text in one step without key events, unlike Ui.typeKeys.
     */
    private fun type(a: Activity, id: Int, text: String) = a.findViewById<EditText>(id).setText(text)

    @Test
    fun addressListReturnsTheFavourite() {
        // With "return" true, pressing select puts the address into the result intent.
        val list = start(AddressListActivity::class.java) { putExtra("return", true) }
        waitUntil { list.findViewById<RecyclerView>(R.id.rvAddress).adapter?.itemCount == 1 }
        list.findViewById<Button>(R.id.btnSelectAddress).performClick()
        assertTrue(shadowOf(list).resultIntent.getStringExtra("address")!!.contains("Av. Coyoacán"))
    }

    @Test
    fun newAddressWithPin() {
        val add = start(NewAddressActivity::class.java) { putExtra("action", "newAddress") }
        type(add, R.id.tvZipCode, "44100")
        val spinner = add.findViewById<Spinner>(R.id.spinnerLocations)
        // Waits for more than one entry so that index 1 exists to choose.
        waitUntil { spinner.adapter.count > 1 }
        TestHost.choose(spinner, 1)
        type(add, R.id.tvStreetName, "Calle Morelos"); type(add, R.id.tvExteriorNumber, "12")
        type(add, R.id.tvPersonName, "Ana"); type(add, R.id.tvPersonLastName, "Ruiz"); type(add, R.id.tvPhone, "3312345678")
        type(add, R.id.tvAliasAddress, "Oficina")
        add.findViewById<Button>(R.id.btnSaveAddress).performClick()
        // The pin is placed after save, and then the screen finishes. The saved latitude must be
        // the pin's 20.6771, not the device's 20.6767.
        TestHost.pinOnMap(add, 20.6767, LatLng(20.6771, -103.3482))
        waitUntil { add.isFinishing }
        // single fails if the street was saved zero times or more than once.
        val saved = Ui.user().getAsJsonArray("addresses").map { it.asJsonObject }.single { it["street"].asString == "Calle Morelos" }
        assertEquals("Oficina", saved["alias"].asString)
        assertEquals(20.6771, saved["lat"].asDouble, 1e-6)
    }

    @Test
    fun aColonyChosenForAnotherZipCodeIsAskedForAgain() {
        val add = start(NewAddressActivity::class.java) { putExtra("action", "newAddress") }
        val spinner = add.findViewById<Spinner>(R.id.spinnerLocations)
        type(add, R.id.tvZipCode, "44100")
        waitUntil { spinner.adapter.count > 1 }
        TestHost.choose(spinner, 1)
        type(add, R.id.tvZipCode, "53100")                                       // pasted over
        // The colony list must be replaced by the new zip code's two entries before the form is
        // completed.
        waitUntil { spinner.adapter.count == 2 && spinner.adapter.getItem(1) == "Ciudad Satélite" }
        type(add, R.id.tvStreetName, "Calle Morelos"); type(add, R.id.tvExteriorNumber, "12")
        type(add, R.id.tvPersonName, "Ana"); type(add, R.id.tvPersonLastName, "Ruiz"); type(add, R.id.tvPhone, "3312345678")
        add.findViewById<Button>(R.id.btnSaveAddress).performClick()
        // The colony chosen under the first zip code is rejected with the locationInvalite snack.
        Ui.waitSnack(add, add.getString(R.string.locationInvalite))
    }

    /** NewCardActivity saves the card whose number [enterNumber] puts in the field. */
    private fun newCard(alias: String, enterNumber: (EditText) -> Unit) {
        // enterNumber decides how the number reaches the field. Both callers end with a number
        // whose last four digits are 4444.
        val add = start(NewCardActivity::class.java)
        enterNumber(add.findViewById(R.id.tvCardNumber))
        type(add, R.id.tvCardName, "ANA RUIZ"); type(add, R.id.tvMonth, "11"); type(add, R.id.tvYear, "30")
        type(add, R.id.tvCVV, "123"); type(add, R.id.tvCardAlias, alias)
        add.findViewById<Button>(R.id.btnSaveCard).performClick()
        waitUntil { add.isFinishing }
        // The saved card is found by its alias together with the last four digits.
        assertTrue(Ui.user().getAsJsonArray("cards").map { it.asJsonObject }.any { it["alias"].asString == alias && it["last4"].asString == "4444" })
    }

    /**
     * typeKeys delivers the number as key events.
     */
    @Test
    fun newCard() = newCard("Nómina") { Ui.typeKeys(it, "5555555555554444") }

    /** A soft keyboard sends no key events, and a paste puts several digits at once. */
    @Test
    fun newCardTypedOnASoftKeyboardThenPasted() = newCard("Suave") { field -> "5555".forEach { field.append(it.toString()) }; field.append("555555554444") }
}
