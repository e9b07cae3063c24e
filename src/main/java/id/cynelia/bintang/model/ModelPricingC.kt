/*
 * Keeps a local SQLite table of pricing records, stored as strings, in step with JSON data and
 * reads them back as ModelPricingC objects. massRenew replaces the whole table from a JSON array
 * inside one transaction. insert replaces one row by id. Every call opens its own MyDatabase and
 * closes it before returning. Lookups are by id or by location with a SKU, and counts are per
 * location.
 */
package id.cynelia.bintang.model

import android.content.ContentValues
import android.content.Context

import id.cynelia.bintang.helper.MyDatabase

import java.io.IOException

import org.json.JSONArray
import org.json.JSONException

/**
 * One pricing row; prices are kept as strings, the same form in which they are read from JSON and
 * from the cursor.
 */
class ModelPricingC {
    var id: String? = null
    var sku_c_id: String? = null
    var location_id: String? = null
    var price_pcs: String? = null
    var price_promo: String? = null
    var description: String? = null

    /**
     * Upserts by id: if a row with this id exists it is deleted, then this object's values are
     * inserted. Both c and id must be non-null because of the !! checks. The method returns true
     * whenever no exception is thrown.
     */
    fun insert(c: Context?): Boolean{
        val existing = getById(c!!, id!!)
        if (existing != null) {
            // Unlike a shared helper field, delete takes the context and opens its own connection,
            // so the copy from getById needs no setup.
            existing.delete(c)
        }

        val myDb = MyDatabase(c)
        val db = myDb.writableDatabase

        val values = ContentValues()
        values.put("id", id)
        values.put("sku_c_id", sku_c_id)
        values.put("location_id", location_id)
        values.put("price_pcs", price_pcs)
        values.put("price_promo", price_promo)
        values.put("description", description)

        db.insert(table, null, values)

        db.close()
        return true
    }

    /**
     * Removes every row with this object's id, in a connection it opens and closes itself.
     */
    private fun delete(c: Context) {
        val myDb = MyDatabase(c)
        val db = myDb.writableDatabase
        val delete = "delete from " + table + " where id = ?"
        db.execSQL(delete, arrayOf<Any?>(id))
        db.close()
    }

    companion object {
        /**
         * Every query in this class builds its SQL from this name.
         */
        private var table = "pricing_c"

        /**
         * Synchronized on the companion, so two renews of this table cannot interleave; reads and
         * insert are not locked.
         */
        @Synchronized
        @Throws(IOException::class, JSONException::class)
        fun massRenew(c: Context, jData: JSONArray) {
            // The whole array is parsed first, so a missing key throws JSONException before the
            // table is cleared.
            val data = ArrayList<ModelPricingC>()
            for (i in 0..(jData.length() - 1)) {
                val mEdit = ModelPricingC()
                mEdit.id = jData.getJSONObject(i).getString("id")
                mEdit.sku_c_id = jData.getJSONObject(i).getString("sku_c_id")
                mEdit.location_id = jData.getJSONObject(i).getString("location_id")
                mEdit.price_pcs = jData.getJSONObject(i).getString("price_pcs")
                mEdit.price_promo = jData.getJSONObject(i).getString("price_promo")
                mEdit.description = jData.getJSONObject(i).getString("description")
                data.add(mEdit)
            }
            val myDb = MyDatabase(c)
            val db = myDb.writableDatabase

            // The clear and all inserts commit together. Without setTransactionSuccessful(),
            // endTransaction() rolls them back, so the old rows are kept.
            db.beginTransaction()
            try {
                // Removes all old rows, so ids absent from the new array do not survive the renew.
                val delete = "delete from " + table + ";"
                db.execSQL(delete)

                if (data.size > 0) {
                    // Column names appear in single quotes, which SQLite accepts as identifiers in
                    // this column list.
                    val insert = "insert into "+ table +" ('id','sku_c_id','location_id','price_pcs','price_promo','description') values (?,?,?,?,?,?)"
                    for (i in 0..(data.size - 1)) {
                        db.execSQL(insert, arrayOf<Any?>(data.get(i).id, data.get(i).sku_c_id, data.get(i).location_id, data.get(i).price_pcs,
                                data.get(i).price_promo, data.get(i).description))
                    }
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
                db.close()
            }
        }

        /**
         * Returns every row, or an empty list when the table is empty, since the cursor then
         * starts after its last row.
         */
        fun all(c: Context): ArrayList<ModelPricingC> {
            val data = ArrayList<ModelPricingC>()
            val myDb = MyDatabase(c)
            val db = myDb.readableDatabase
            val sql = "select * from "+ table
            val cursor = db.rawQuery(sql, null)
            cursor.moveToFirst()

            while (!cursor.isAfterLast) {
                val md = ModelPricingC()
                md.id = cursor.getString(cursor.getColumnIndex("id"))
                md.sku_c_id = cursor.getString(cursor.getColumnIndex("sku_c_id"))
                md.location_id = cursor.getString(cursor.getColumnIndex("location_id"))
                md.price_pcs = cursor.getString(cursor.getColumnIndex("price_pcs"))
                md.price_promo = cursor.getString(cursor.getColumnIndex("price_promo"))
                md.description = cursor.getString(cursor.getColumnIndex("description"))
                data.add(md)
                cursor.moveToNext()
            }
            cursor.close()
            db.close()

            return data
        }

        /**
         * If several rows share the id, the last one read is returned; with no match the result is
         * null.
         */
        fun getById(c: Context, id: String): ModelPricingC? {
            var data: ModelPricingC? = null
            val myDb = MyDatabase(c)
            val db = myDb.readableDatabase
            val sql = "select * from "+ table +" where id=?"
            val cursor = db.rawQuery(sql, arrayOf(id))
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                data = ModelPricingC()
                data.id = cursor.getString(cursor.getColumnIndex("id"))
                data.sku_c_id = cursor.getString(cursor.getColumnIndex("sku_c_id"))
                data.location_id = cursor.getString(cursor.getColumnIndex("location_id"))
                data.price_pcs = cursor.getString(cursor.getColumnIndex("price_pcs"))
                data.price_promo = cursor.getString(cursor.getColumnIndex("price_promo"))
                data.description = cursor.getString(cursor.getColumnIndex("description"))
                cursor.moveToNext()
            }
            cursor.close()
            db.close()
            return data
        }

        fun deleteAll(c: Context){
            //access database
            val myDb = MyDatabase(c)
            val db = myDb.writableDatabase

            val delete = "delete from "+table
            db.execSQL(delete)
            db.close()
        }

        /**
         * Returns the price for a location and SKU. A null SKU returns null at once, without
         * opening the database. When several rows match, the last one read wins.
         */
        fun getByLocationSku(c: Context, location_id: String, sku_c_id: String?): ModelPricingC? {
            var data: ModelPricingC? = null
            if (sku_c_id == null) {
                return data
            }
            val myDb = MyDatabase(c)
            val db = myDb.readableDatabase
            val sql = "select * from $table where location_id=? and sku_c_id=?"
            val cursor = db.rawQuery(sql, arrayOf(location_id, sku_c_id))
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                data = ModelPricingC()
                data.id = cursor.getString(cursor.getColumnIndex("id"))
                data.sku_c_id = cursor.getString(cursor.getColumnIndex("sku_c_id"))
                data.location_id = cursor.getString(cursor.getColumnIndex("location_id"))
                data.price_pcs = cursor.getString(cursor.getColumnIndex("price_pcs"))
                data.price_promo = cursor.getString(cursor.getColumnIndex("price_promo"))
                data.description = cursor.getString(cursor.getColumnIndex("description"))
                cursor.moveToNext()
            }
            cursor.close()
            db.close()
            return data
        }

        /**
         * Counts the matching rows by stepping through the cursor; for example, 2 price rows at a
         * location give 2.
         */
        fun getCountByLocation(c: Context, location_id: String): Int {
            val myDb = MyDatabase(c)
            val db = myDb.readableDatabase
            val sql = "select * from $table where location_id=?"
            var result = 0
            val cursor = db.rawQuery(sql, arrayOf(location_id))
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                result++
                cursor.moveToNext()
            }
            cursor.close()
            db.close()
            return result
        }
    }
}
