/*
 * Keeps shopping cart rows in a single table in a local SQLite database. The companion object
 * exposes the column names as constants so that queries elsewhere match the schema that onCreate
 * builds. SQLiteOpenHelper calls onCreate when it first opens the database and calls onUpgrade
 * when the stored version is below DATABASE_VERSION.
 */
package com.caldatra.LocalStorage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The file name and schema version given to SQLiteOpenHelper come from the companion constants, so
 * raising DATABASE_VERSION is what triggers onUpgrade on existing databases.
 */
class ShoppingCartHelper(context: Context, name: String?, factory: SQLiteDatabase.CursorFactory?, version: Int) : SQLiteOpenHelper(context, DATABASE_NAME, factory, DATABASE_VERSION) {

    companion object {

        private val DATABASE_VERSION = 1
        private val DATABASE_NAME = "Shopping.db"
        val TABLE_Tracking = "ShoppingCart"

        val itemSKU = "itemSKU"
        val itemBrand = "itemBrand"
        val itemPictureUrl = "itemPictureUrl"
        val itemDescription = "itemDescription"
        val itemQuantity = "itemQuantity"
        val itemSize = "itemSize"
        val itemUnitPrice = "itemUnitPrice"
        val itemRealUnitPrice = "itemRealUnitPrice"
        val itemCreditDescription = "itemCreditDescription"
        val itemSubtotal = "itemSubtotal"
        val itemCreditPrice = "itemCreditPrice"
        val itemNumberPayments = "itemNumberPayments"
        val itemWithStock = "itemWithStock"
        val article = "article"
        val porcentajeDescuento = "porcentajeDescuento"
        val available = "available"

    }

    override fun onCreate(db: SQLiteDatabase?) {

        // Because itemSKU is the primary key, the table holds at most one row per SKU, and every
        // insert must supply all fifteen other columns because each is NOT NULL.
        var createTable = "CREATE TABLE $TABLE_Tracking(" +
                "$itemSKU TEXT PRIMARY KEY," +
                "$itemBrand TEXT NOT NULL," +
                "$itemPictureUrl TEXT NOT NULL," +
                "$itemDescription TEXT NOT NULL," +
                "$itemQuantity INTEGER NOT NULL," +
                "$itemSize TEXT NOT NULL," +
                "$itemUnitPrice REAL NOT NULL," +
                "$itemRealUnitPrice REAL NOT NULL," +
                "$itemCreditDescription TEXT NOT NULL," +
                "$itemSubtotal REAL NOT NULL," +
                "$itemCreditPrice REAL NOT NULL," +
                "$itemNumberPayments INTEGER NOT NULL," +
                "$itemWithStock TEXT NOT NULL," +
                "$article TEXT NOT NULL," +
                "$porcentajeDescuento INTEGER NOT NULL," +
                "$available INTEGER NOT NULL)"

        db?.execSQL(createTable)

    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

        // An upgrade discards every stored cart row instead of migrating the data, and onCreate
        // then rebuilds the table empty.
        db?.execSQL("DROP TABLE IF EXISTS " + "ShoppingCart")
        onCreate(db)

    }

}
