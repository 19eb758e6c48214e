/*
 * Checks that ShoppingCart keeps its items in the database across separate instances. Rows come
 * back in insertion order, and quantity changes and removals persist. updateShoppingCart replaces
 * the whole set rather than merging, and clearAll empties it.
 */
package com.caldatra.Utils

import org.robolectric.RuntimeEnvironment
import android.content.Context
import com.caldatra.Clases.ItemShoppingCart
import com.caldatra.Network.WithStock
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShoppingCartTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    /**
     * Builds an item whose other fields are fixed or follow from sku, quantity and price. For
     * example, item("200", 2, 300f) gets a subtotal of 600 and a list price of 400.
     */
    private fun item(sku: String, quantity: Int, price: Float) = ItemShoppingCart(
        sku, "Flexi", "$sku.jpg", "Zapato $sku", quantity, "26.5", price, price + 100f, "",
        price * quantity, price, 1, WithStock(true, "3"), "A-$sku", 0.0, 5
    )

    private fun cart() = ShoppingCart().apply { init(app) }

    @Test
    fun addChangeAndRemoveItemsAreKeptInTheDatabase() {
        cart().addItem(item("100", 1, 500f))
        cart().addItem(item("200", 2, 300f))

        val loaded = cart()
        val items = loaded.getShoppingCart()
        assertEquals(listOf("100", "200"), items.map { it.itemSKU })
        // withStock is read back equal to what was stored, both its flag and its text.
        assertEquals(WithStock(true, "3"), items[1].withStock)
        assertEquals(listOf("100", "200"), loaded.getShoppingCart().map { it.itemSKU })   // read again, as on a refresh

        loaded.init(app)
        // The item read back gets quantity 4 and subtotal 1200, that is 4 times 300. A new
        // instance must then see both values.
        loaded.updateQuantity(items[1], 4, 1200f)
        val changed = cart().getShoppingCart().first { it.itemSKU == "200" }
        assertEquals(4, changed.itemQuantity)
        assertEquals(1200f, changed.itemSubtotal)

        cart().removeItem("100")
        assertEquals(listOf("200"), cart().getShoppingCart().map { it.itemSKU })
    }

    @Test
    fun updateShoppingCartReplacesEveryRow() {
        cart().addItem(item("100", 1, 500f))
        // The earlier row for SKU 100 is dropped, so only the two new rows remain, in the order
        // given.
        cart().updateShoppingCart(mutableListOf(item("300", 3, 100f), item("400", 1, 250f)))
        assertEquals(listOf("300", "400"), cart().getShoppingCart().map { it.itemSKU })
        cart().clearAll()
        assertEquals(0, cart().getShoppingCart().size)
    }
}
