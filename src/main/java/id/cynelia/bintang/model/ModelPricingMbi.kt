/*
 * Keeps a local SQLite copy of the pricing_mbi table, with one row per id, opened through
 * MyDatabase. Each instance holds one row. insert writes a row after deleting any row with the
 * same id. The companion reads rows back by id, by location and sku, or all at once. massRenew
 * replaces the whole table from a JSON array in one transaction, and deleteAll empties it. Every
 * method opens its own database handle and closes it before returning, so calls share no
 * connection.
 */
package id.cynelia.bintang.model

import android.content.ContentValues
import android.content.Context
import id.cynelia.bintang.helper.MyDatabase

import org.json.JSONArray
import org.json.JSONException
import java.io.IOException

/**
 * Each field mirrors the column of the same name, and all of them are held as text, including both
 * prices.
 */
class ModelPricingMbi {
    var id: String? = null
    var sku_id: String? = null
    var location_id: String? = null
    var price_pcs: String? = null
    var price_promo: String? = null
    var description: String? = null

    /**
     * Context and id are forced with !!, so a null for either throws NullPointerException. The
     * lookup, the delete and the insert each open their own handle, and no transaction wraps them.
     * Returns true whenever it does not throw, whatever db.insert reports.
     */
    fun insert(c: Context?): Boolean {
        // Replace any existing row with the same id
        val o = getById(c!!, id!!)
        if (o != null) {
            o.delete(c)
        }

        val db = MyDatabase(c).writableDatabase
        val cv = ContentValues()

        cv.put("id", id)
        cv.put("sku_id", sku_id)
        cv.put("location_id", location_id)
        cv.put("price_pcs", price_pcs)
        cv.put("price_promo", price_promo)
        cv.put("description", description)

        db.insert(table, null, cv)
        db.close()
        return true
    }

    /**
     * Removes the row whose id equals this instance's id; insert calls it on the copy that getById
     * read back.
     */
    private fun delete(c: Context) {
        val db = MyDatabase(c).writableDatabase
        db.execSQL("delete from " + table + " where id = ?", arrayOf<Any?>(id))
        db.close()
    }

    companion object {
        /**
         * Table name used by every query in this class.
         */
        private var table = "pricing_mbi"
        
        @Synchronized
        @Throws(IOException::class, JSONException::class)
        fun massRenew(c: Context, jData: JSONArray) {
            // All rows are parsed before the database is opened, so a missing key throws
            // JSONException here and leaves the table untouched. For an array of 3 objects, data
            // holds 3 rows when this loop ends.
            val data = java.util.ArrayList<ModelPricingMbi>()
            for (i in 0 until jData.length()) {
                val o = ModelPricingMbi()
                o.id = jData.getJSONObject(i).getString("id")
                o.sku_id = jData.getJSONObject(i).getString("sku_id")
                o.location_id = jData.getJSONObject(i).getString("location_id")
                o.price_pcs = jData.getJSONObject(i).getString("price_pcs")
                o.price_promo = jData.getJSONObject(i).getString("price_promo")
                o.description = jData.getJSONObject(i).getString("description")

                data.add(o)
            }

            val db = MyDatabase(c).writableDatabase

            // The clear and all inserts commit together. If one throws, endTransaction runs
            // without setTransactionSuccessful, so the clear and every insert of this batch are
            // rolled back.
            db.beginTransaction()
            try {
                db.execSQL("delete from " + table + ";")
                // With an empty array only the delete runs, so the table ends empty and the
                // transaction still commits.
                if (data.size > 0) {
                    val sql = "insert into $table ('id','sku_id','location_id','price_pcs','price_promo','description') values (?,?,?,?,?,?);"
                    for (i in data.indices) {
                        db.execSQL(sql, arrayOf<Any?>(
                                data[i].id,
                                data[i].sku_id,
                                data[i].location_id,
                                data[i].price_pcs,
                                data[i].price_promo,
                                data[i].description))
                    }
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
                db.close()
            }
        }
        
        /**
         * Returns every row in cursor order. An empty table gives an empty list, because
         * moveToFirst finds no row and isAfterLast is already true.
         */
        fun all(c: Context): java.util.ArrayList<ModelPricingMbi> {
            val data = java.util.ArrayList<ModelPricingMbi>()
            val db = MyDatabase(c).readableDatabase
            val cr = db.rawQuery("select * from " + table, null)
            cr.moveToFirst()
            while (!cr.isAfterLast) {
                val o = ModelPricingMbi()
                o.id = cr.getString(cr.getColumnIndex("id"))
                o.sku_id = cr.getString(cr.getColumnIndex("sku_id"))
                o.location_id = cr.getString(cr.getColumnIndex("location_id"))
                o.price_pcs = cr.getString(cr.getColumnIndex("price_pcs"))
                o.price_promo = cr.getString(cr.getColumnIndex("price_promo"))
                o.description = cr.getString(cr.getColumnIndex("description"))

                data.add(o)
                cr.moveToNext()
            }
            cr.close()
            db.close()

            return data
        }

        /**
         * Returns null when no row matches. If several rows share the id, the loop overwrites o
         * each time, so the last row read is returned.
         */
        fun getById(c: Context, id: String): ModelPricingMbi? {
            var o: ModelPricingMbi? = null
            val db = MyDatabase(c).readableDatabase
            val cr = db.rawQuery("select * from " + table + " where id=?", arrayOf(id))
            cr.moveToFirst()
            while (!cr.isAfterLast) {
                o = ModelPricingMbi()
                o.id = cr.getString(cr.getColumnIndex("id"))
                o.sku_id = cr.getString(cr.getColumnIndex("sku_id"))
                o.location_id = cr.getString(cr.getColumnIndex("location_id"))
                o.price_pcs = cr.getString(cr.getColumnIndex("price_pcs"))
                o.price_promo = cr.getString(cr.getColumnIndex("price_promo"))
                o.description = cr.getString(cr.getColumnIndex("description"))

                cr.moveToNext()
            }
            cr.close()
            db.close()
            return o
        }

        fun deleteAll(c: Context) {
            val db = MyDatabase(c).writableDatabase
            db.execSQL("delete from $table")
            db.close()
        }

        /**
         * sku_id.toString() turns a null argument into the text "null", so a null sku only matches
         * rows whose sku_id holds that text. As in getById, no match gives null and several
         * matches give the last row read.
         */
        fun getByLocationSku(c: Context, location_id: String, sku_id: String?): ModelPricingMbi? {
            var o: ModelPricingMbi? = null
            val db = MyDatabase(c).readableDatabase
            val cr = db.rawQuery("select * from " + table + " where location_id=? and sku_id=?", arrayOf(location_id, sku_id.toString()))
            cr.moveToFirst()
            while (!cr.isAfterLast) {
                o = ModelPricingMbi()
                o.id = cr.getString(cr.getColumnIndex("id"))
                o.sku_id = cr.getString(cr.getColumnIndex("sku_id"))
                o.location_id = cr.getString(cr.getColumnIndex("location_id"))
                o.price_pcs = cr.getString(cr.getColumnIndex("price_pcs"))
                o.price_promo = cr.getString(cr.getColumnIndex("price_promo"))
                o.description = cr.getString(cr.getColumnIndex("description"))

                cr.moveToNext()
            }
            cr.close()
            db.close()
            return o
        }

        /**
         * Counts the location's rows by stepping the cursor one row at a time; no match gives 0.
         */
        fun getCountByLocation(c: Context, location_id: String): Int {
            val db = MyDatabase(c).readableDatabase
            val cr = db.rawQuery("select * from " + table + " where location_id=?", arrayOf(location_id))
            cr.moveToFirst()
            var i = 0
            while (!cr.isAfterLast) {
                i++
                cr.moveToNext()
            }
            cr.close()
            db.close()
            return i
        }
    }
}
