/*
 * Keeps shopping cart items in a local SQLite table named ShoppingCart and mirrors them in an
 * in-memory list. init must run first: it builds the helper, opens a writable database and stores
 * the context. Without init, the null helper makes every database call a no-op. Each write method
 * reopens the writable database, runs its insert, delete or update, and closes it again, while
 * getShoppingCart rebuilds the list from the table. The withStock value is stored as Gson JSON
 * text and parsed back into WithStock on read.
 */
package com.caldatra.Utils

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.caldatra.Clases.ItemShoppingCart
import com.caldatra.LocalStorage.ShoppingCartHelper
import com.caldatra.Network.WithStock
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ShoppingCart {
    private var shoppingCartHelper: ShoppingCartHelper? = null
    private var db : SQLiteDatabase? = null
    /**
     * In-memory copy of the cart. getShoppingCart and updateShoppingCart replace it, removeItem
     * filters it, clearAll empties it, and updateQuantity edits matching entries in place.
     */
    private var itemList : MutableList<ItemShoppingCart> = mutableListOf()

    fun init(context: Context) {
        // Opens the database named "Shopping" at schema version 1 through the helper.
        shoppingCartHelper = ShoppingCartHelper(context, "Shopping", null, 1)
        db = shoppingCartHelper?.writableDatabase
        this.context = context
    }

    /**
     * Each call reads the rows into a new list and returns it. Without init the helper is null, so
     * nothing is read.
     */
    fun getShoppingCart() : List<ItemShoppingCart> {
        // A fresh list is built on each call, so a list returned earlier is not changed by this
        // reload.
        itemList = mutableListOf()
        val dbR = this.shoppingCartHelper?.readableDatabase
        // Reads every column of every row, with no ordering requested.
        val cursor = dbR?.query("ShoppingCart", null, null, null, null, null, null)
        cursor?.let {
            while (cursor.moveToNext()) {
                itemList.add(
                    ItemShoppingCart(
                        cursor.getString(cursor.getColumnIndexOrThrow("itemSKU")),
                        cursor.getString(cursor.getColumnIndexOrThrow("itemBrand")),
                        cursor.getString(cursor.getColumnIndexOrThrow("itemPictureUrl")),
                        cursor.getString(cursor.getColumnIndexOrThrow("itemDescription")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("itemQuantity")),
                        cursor.getString(cursor.getColumnIndexOrThrow("itemSize")),
                        cursor.getFloat(cursor.getColumnIndexOrThrow("itemUnitPrice")),
                        cursor.getFloat(cursor.getColumnIndexOrThrow("itemRealUnitPrice")),
                        cursor.getString(cursor.getColumnIndexOrThrow("itemCreditDescription")),
                        cursor.getFloat(cursor.getColumnIndexOrThrow("itemSubtotal")),
                        cursor.getFloat(cursor.getColumnIndexOrThrow("itemCreditPrice")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("itemNumberPayments")),
                        Gson().fromJson(cursor.getString(cursor.getColumnIndexOrThrow("itemWithStock")), object : TypeToken<WithStock>(){}.type),
                        cursor.getString(cursor.getColumnIndexOrThrow("article")),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("porcentajeDescuento")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("available"))
                    )
                )
            }
        }
        // Closes the cursor and the readable handle, and also the writable handle from init or the
        // last write. Later writes reopen it through the helper.
        cursor?.close()
        dbR?.close()
        db?.close()
        return itemList
    }

    fun addItem(item : ItemShoppingCart) {
        //Create a new map of values, where column names are the keys
        this.db = this.shoppingCartHelper?.writableDatabase
        val values = ContentValues()
        values.put("itemSKU", item.itemSKU)
        values.put("itemBrand", item.itemBrand)
        values.put("itemPictureUrl", item.itemPictureUrl)
        values.put("itemDescription", item.itemDescription)
        values.put("itemQuantity", item.itemQuantity)
        values.put("itemSize", item.itemSize)
        values.put("itemUnitPrice", item.itemUnitPrice)
        values.put("itemRealUnitPrice", item.itemRealUnitPrice)
        values.put("itemCreditDescription", item.itemCreditDescription)
        values.put("itemSubtotal", item.itemSubtotal)
        values.put("itemCreditPrice", item.itemCreditPrice)
        values.put("itemNumberPayments", item.itemNumberPayments)
        // Stored as JSON text and turned back into WithStock by the TypeToken parse in
        // getShoppingCart.
        values.put("itemWithStock", Gson().toJson(item.withStock))
        values.put("article", item.article)
        values.put("porcentajeDescuento", item.porcentajeDescuento)
        values.put("available", item.available)
        db?.insert("ShoppingCart", null , values)
        db?.close()
    }

    fun removeItem(sku : String) {
        this.db = this.shoppingCartHelper?.writableDatabase
        // The SKU is passed as a bind argument. Every row with that SKU is deleted, including
        // duplicates left by repeated addItem calls.
        this.db?.execSQL("DELETE FROM ShoppingCart WHERE itemSKU = ?", arrayOf<Any?>(sku))
        val newList = mutableListOf<ItemShoppingCart>()
        itemList.forEach {
            if(it.itemSKU != sku) {
                newList.add(it)
            }
        }
        // Drops all list entries with the removed SKU, keeping the list in step with the table.
        itemList = newList
        this.db?.close()
    }

    fun updateShoppingCart(itemList : MutableList<ItemShoppingCart>) {
        // Empties the table and the current list before the new rows are written.
        clearAll()
        // Keeps the caller's list object itself, so later changes the caller makes to it show up
        // here.
        this.itemList = itemList
        this.db = this.shoppingCartHelper?.writableDatabase
        itemList.forEach {
            //Create a new map of values, where column names are the keys
            val values = ContentValues()
            values.put("itemSKU", it.itemSKU)
            values.put("itemBrand", it.itemBrand)
            values.put("itemPictureUrl", it.itemPictureUrl)
            values.put("itemDescription", it.itemDescription)
            values.put("itemQuantity", it.itemQuantity)
            values.put("itemSize", it.itemSize)
            values.put("itemUnitPrice", it.itemUnitPrice)
            values.put("itemRealUnitPrice", it.itemRealUnitPrice)
            values.put("itemCreditDescription", it.itemCreditDescription)
            values.put("itemSubtotal", it.itemSubtotal)
            values.put("itemCreditPrice", it.itemCreditPrice)
            values.put("itemNumberPayments", it.itemNumberPayments)
            values.put("itemWithStock", Gson().toJson(it.withStock))
            values.put("article", it.article)
            values.put("porcentajeDescuento", it.porcentajeDescuento)
            values.put("available", it.available)
            // Each item becomes its own row, inserted one at a time in list order.
            db?.insert("ShoppingCart", null , values)
        }
        db?.close()
    }

    fun clearAll() {
        this.db = this.shoppingCartHelper?.writableDatabase
        // No WHERE clause, so every cart row is deleted.
        this.db?.execSQL("DELETE FROM  ShoppingCart")
        itemList.clear()
        this.db?.close()
    }

    /**
     * Set by init. Reading it before init throws, because it is lateinit.
     */
    lateinit var context : Context

    fun close() {
        // Closes only the handle held in db. After any write method it is already closed.
        db?.close()
    }

    /**
     * Only SKUs already in itemList reach the UPDATE, so the table is untouched unless the list
     * was loaded first. For example, with SKU "A" in the list, updateQuantity(item, 3, 29.97f)
     * sets that entry's quantity to 3. It also sets the row's itemQuantity to 3 and itemSubtotal
     * to 29.97. The list entry's subtotal is not changed.
     */
    fun updateQuantity(item: ItemShoppingCart, quantity: Int, newSubTotal: Float) {
        this.db = shoppingCartHelper?.writableDatabase
        itemList.forEach {
            if(it.itemSKU == item.itemSKU) {
                it.itemQuantity = quantity
                // Quantity and subtotal are written straight into the SQL text, while the SKU goes
                // in as a bind argument.
                db?.execSQL("UPDATE ShoppingCart SET itemQuantity = ${quantity}, itemSubtotal = $newSubTotal  WHERE  itemSKU = ?", arrayOf<Any?>(it.itemSKU))
            }
        }
        db?.close()
    }
}
