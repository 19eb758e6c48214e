/*
 * Drives the account's address and card screens through their activities and checks the results
 * against the user record that Ui.user returns. setUp resets state with Ui.reset and places the
 * device at a fixed point, and tearDown calls Ui.restore. Address tests go from AddressActivity to
 * AddAddressActivity, then to the map pin and back to the reloaded list. Card tests edit, delete
 * and add cards in CardsActivity and AddCardActivity, including the openPay platform. userList
 * keeps only active entries, so deleted addresses or cards drop out of the server-side assertions.
 */
package com.caldatra.Orders

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.caldatra.Activities.AccountOptions.Address.AddAddressActivity
import com.caldatra.Activities.AccountOptions.Address.AddressActivity
import com.caldatra.Activities.AccountOptions.Cards.AddCardActivity
import com.caldatra.Activities.AccountOptions.Cards.CardsActivity
import com.caldatra.Network.AddressDeleteRequest
import com.caldatra.Network.AdminServices
import com.caldatra.Network.DataAddressDeleteRequest
import com.caldatra.Network.RetrofitClient
import com.caldatra.R
import com.caldatra.TestHost
import com.caldatra.TestHost.app
import com.caldatra.TestHost.start
import com.caldatra.TestHost.follow
import com.caldatra.TestHost.waitUntil
import com.caldatra.Orders.Ui.back
import com.caldatra.Orders.Ui.row
import com.caldatra.Orders.Ui.texts
import com.caldatra.Orders.Ui.waitSnack
import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonObject
import com.ixtetec.Activities.ConfirmShopping.ConfirmAddressMap
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The account's addresses and cards, started as AccountFragment starts them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NoMatchGeocoder::class])
class AddressCardTest {
    @After fun tearDown() = Ui.restore()

    @Before fun setUp() {
        Ui.reset()
        // The device latitude matches the 20.6767 that addAddress passes to pinOnMap.
        TestHost.deviceAt(20.6767, -103.3475)
    }

    private fun type(a: Activity, id: Int, text: String) = a.findViewById<EditText>(id).setText(text)

    private fun typeCard(a: Activity, number: String, month: String, year: String, cvv: String) {
        // The card number is entered key by key through Ui.typeKeys, while the other fields are
        // set directly with setText.
        Ui.typeKeys(a.findViewById(R.id.tvCardNumber), number)
        type(a, R.id.tvCardName, "ANA RUIZ"); type(a, R.id.tvMonth, month); type(a, R.id.tvYear, year)
        type(a, R.id.tvCVV, cvv); type(a, R.id.tvCardAlias, "Nueva")
    }

    /**
     * An entry without a status counts as 1, so only entries with another status value are
     * dropped.
     */
    private fun userList(key: String): List<JsonObject> = Ui.user().getAsJsonArray(key).map { it.asJsonObject }.filter { (it["status"]?.asInt ?: 1) == 1 }

    /** Fills AddAddressActivity up to the colonia of zip 44100 (state and municipality come from the server). */
    private fun fillAddress(add: AddAddressActivity, street: String, phone: String) {
        type(add, R.id.tvZipCode, "44100")
        val spinner = add.findViewById<Spinner>(R.id.spnLocations)
        // The colonia spinner fills from the server after the zip is typed; waiting for more than
        // one item lets index 1 be chosen, leaving index 0 aside.
        waitUntil { spinner.adapter.count > 1 }
        // The state field comes from the zip lookup, Jalisco for 44100.
        assertEquals("Jalisco", add.findViewById<EditText>(R.id.tvStateName).text.toString())
        TestHost.choose(spinner, 1)
        type(add, R.id.tvStreetName, street); type(add, R.id.tvExteriorNumber, "77")
        type(add, R.id.tvPersonName, "Ana"); type(add, R.id.tvPersonLastName, "Ruiz"); type(add, R.id.tvPhone, phone)
    }

    /** AddressActivity → add → ConfirmAddressMap: "use my location" (the geocoder finds no match), then a tap moves the pin. */
    private fun addAddress(list: AddressActivity, street: String, pin: LatLng) {
        list.findViewById<Button>(R.id.btnAddAddress).performClick()
        val add = follow(list, AddAddressActivity::class.java)
        fillAddress(add, street, "3312345678")
        add.findViewById<Button>(R.id.btnSaveAddress).performClick()
        // Saving moves on to the map, where the pin is dropped at the given point; back then
        // returns to the list.
        TestHost.pinOnMap(add, 20.6767, pin)
        back(add, list)
    }

    @Test
    fun addAddressWithMapPin() {
        val list = start(AddressActivity::class.java) { putExtra("return", false) }
        val rv = list.findViewById<RecyclerView>(R.id.rvMyAddress)
        waitUntil { rv.adapter?.itemCount == 1 }
        // With return set to false, the select button is hidden.
        assertEquals(View.GONE, list.findViewById<View>(R.id.btnSelectAddress).visibility) // for checkout only
        addAddress(list, "Av. Juárez", LatLng(20.6770, -103.3480))
        waitUntil { rv.adapter?.itemCount == 2 }
        // The saved address must hold the tapped pin coordinates, not the device position 20.6767,
        // -103.3475.
        val saved = userList("addresses").single { it["street"].asString == "Av. Juárez" }
        assertEquals(20.6770, saved["lat"].asDouble, 1e-6)
        assertEquals(-103.3480, saved["lng"].asDouble, 1e-6)
    }

    @Test
    fun selectWithoutAnyAddressStaysOnTheList() {
        val only = userList("addresses").single()["id"].asInt
        // The only address is deleted through the API before the list opens, so the list starts
        // empty.
        runBlocking { RetrofitClient.buildService(AdminServices::class.java, app).deleteAddress(DataAddressDeleteRequest(AddressDeleteRequest(only))).await() }
        val list = start(AddressActivity::class.java) { putExtra("return", true) }
        TestHost.settle()
        list.findViewById<Button>(R.id.btnSelectAddress).performClick()
        // With nothing to select, tapping select must leave the activity open.
        assertFalse(list.isFinishing)
    }

    @Test
    fun addressRules() {
        val add = start(AddAddressActivity::class.java) { putExtra("action", "newAddress") }
        add.findViewById<Button>(R.id.btnSaveAddress).performClick()
        // An empty form fails on the street first; with the street filled, the five-digit phone
        // 33123 fails, whereas addAddress's ten-digit 3312345678 passes.
        waitSnack(add, app.getString(R.string.streetInvalite))
        fillAddress(add, "Av. Juárez", "33123")
        add.findViewById<Button>(R.id.btnSaveAddress).performClick()
        waitSnack(add, app.getString(R.string.phoneInvalite))
    }

    @Test
    fun favouriteAndDelete() {
        val list = start(AddressActivity::class.java) { putExtra("return", false) }
        val rv = list.findViewById<RecyclerView>(R.id.rvMyAddress)
        waitUntil { rv.adapter?.itemCount == 1 }
        addAddress(list, "López Cotilla", LatLng(20.68, -103.36))
        waitUntil { rv.adapter?.itemCount == 2 }

        // Row 1 is the address just added; marking it as favourite must show the snackbar and move
        // the favourite flag on the server.
        row(rv, 1).findViewById<View>(R.id.check_isMainAddress).performClick()
        waitSnack(list, app.getString(R.string.newFavoriteAddress))
        assertEquals("López Cotilla", userList("addresses").single { it["favorite"].asBoolean }["street"].asString)

        // Row 0, the address from the reset data, is deleted through the dialog's confirm button,
        // leaving only the new one.
        row(rv, 0).findViewById<View>(R.id.tvDeleteAddress).performClick()
        Ui.dialog().findViewById<Button>(R.id.btnSithDeleteDialog).performClick()
        waitUntil { rv.adapter?.itemCount == 1 }
        assertTrue(texts(row(rv, 0)).contains("López Cotilla"))
        assertEquals(listOf("López Cotilla"), userList("addresses").map { it["street"].asString })
    }

    @Test
    fun cardsOfBothPlatformsEditAndDelete() {
        val cards = start(CardsActivity::class.java)
        val rv = cards.findViewById<RecyclerView>(R.id.rvCards)
        waitUntil { rv.adapter?.itemCount == 2 }
        // Started without extras, the title and the accept button are hidden.
        assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.tvTitle, R.id.btnAccept).map { cards.findViewById<View>(it).visibility })
        // The reset data hold two cards, ending 1111 and 4444, in that order.
        assertTrue(texts(row(rv, 0)).contains("1111"))
        assertTrue(texts(row(rv, 1)).contains("4444"))

        row(rv, 0).findViewById<View>(R.id.tvEditCard).performClick()                 // the alias is saved
        val edit = follow(cards, AddCardActivity::class.java)
        type(edit, R.id.tvCardAlias, "Nómina")
        edit.findViewById<Button>(R.id.btnSaveCard).performClick()
        back(edit, cards)
        // The list reloads after the edit, so the wait checks both the count and the alias shown
        // on row 0.
        waitUntil { rv.adapter?.itemCount == 2 && texts(row(rv, 0)).contains("(Nómina)") }
        assertEquals("Nómina", userList("cards").single { it["last4"].asString == "1111" }["alias"].asString)
        // Deleting row 1 removes the card ending 4444, leaving 1111 on the server.
        row(rv, 1).findViewById<View>(R.id.tvDeleteCard).performClick()
        Ui.dialog().findViewById<Button>(R.id.btnAccept).performClick()
        waitUntil { rv.adapter?.itemCount == 1 }
        assertEquals(listOf("1111"), userList("cards").map { it["last4"].asString })
    }

    @Test
    fun addCard() {
        val cards = start(CardsActivity::class.java)
        val rv = cards.findViewById<RecyclerView>(R.id.rvCards)
        waitUntil { rv.adapter?.itemCount == 2 }
        cards.findViewById<Button>(R.id.btnAddCard).performClick()
        val add = follow(cards, AddCardActivity::class.java)
        // Without a platform extra, the added card is stored with kind netpay.
        typeCard(add, "5555555555554444", "11", "30", "123")
        add.findViewById<Button>(R.id.btnSaveCard).performClick()
        back(add, cards)
        waitUntil { rv.adapter?.itemCount == 3 }
        assertTrue(userList("cards").any { it["kind"].asString == "netpay" && it["last4"].asString == "4444" })
    }

    /** OpenPay: QuickShoppingActivity starts AddCardActivity with platform "openPay"; the card is tokenised first. */
    @Test
    fun addCardOpenPayTokenised() {
        val add = start(AddCardActivity::class.java) { putExtra("platform", "openPay") }
        typeCard(add, "4111111111111111", "10", "29", "321")
        add.findViewById<Button>(R.id.btnSaveCard).performClick()
        // The test waits for the activity to finish, then expects an openpay card with a
        // 32-character device id.
        waitUntil { add.isFinishing }
        val card = userList("cards").single { it["kind"].asString == "openpay" && it["last4"].asString == "1111" }
        assertEquals(32, card["deviceId"].asString.length)
    }

    @Test
    fun badCardNumber() {
        val netpay = start(AddCardActivity::class.java)
        typeCard(netpay, "1234567812345678", "11", "30", "123")
        netpay.findViewById<Button>(R.id.btnSaveCard).performClick()
        waitSnack(netpay, "Ingresa una tarjeta válida.")
        val openPay = start(AddCardActivity::class.java) { putExtra("platform", "openPay") }
        // This number differs from the accepted 4111111111111111 only in its last digit, and it is
        // refused with the invalid_card_number string rather than the message the default platform
        // shows.
        typeCard(openPay, "4111111111111112", "11", "30", "123")
        openPay.findViewById<Button>(R.id.btnSaveCard).performClick()
        waitSnack(openPay, app.getString(R.string.invalid_card_number))
    }
}
