/*
 * Keeps a local SQLite copy of the sku table, opened through MyDatabase, with each ModelSku
 * holding one row. insert replaces a single row by id. massRenew swaps the whole table for the
 * contents of a JSON array inside one transaction. The companion reads rows back all at once, by
 * brand, or by id. Each method opens and closes its own database handle, so calls share no
 * connection.
 */
package id.cynelia.bintang.model

import android.content.ContentValues
import android.content.Context
import id.cynelia.bintang.helper.MyDatabase
import org.json.JSONArray
import org.json.JSONException

class ModelSku {
    var id: String? = null
    var brand_id: String? = null
    var name: String? = null
    var urutan: String? = null
    /**
     * carton is the one numeric column: it is read with getInt from both the JSON and the cursor,
     * and stored as an integer.
     */
    var carton: Int? = null
    var logo: String? = null
    var satuan: String? = null
    /**
     * fPcs and fCarton start as "0", and no method here writes them to the table or reads them
     * from it, so they are not persisted.
     */
    var fPcs:String = "0"
    var fCarton:String = "0"

    /**
     * Context and id are forced with !!, so a null for either throws NullPointerException. The
     * lookup, the delete and the insert each open their own handle, and no transaction wraps them.
     * Returns true whenever it does not throw.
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
        cv.put("brand_id", brand_id)
        cv.put("name", name)
        cv.put("urutan", urutan)
        cv.put("carton", carton)
        cv.put("logo", logo)
        cv.put("satuan", satuan)

        db.insert(table, null, cv)
        db.close()
        return true
    }

    /**
     * Deletes by this instance's id; insert calls it on the row returned by getById.
     */
    private fun delete(c: Context) {
        val db = MyDatabase(c).writableDatabase
        db.execSQL("delete from " + table + " where id = ?", arrayOf<Any?>(id))
        db.close()
    }

    companion object {
        private var table = "sku"
        /**
         * Only massRenew is synchronized, on the companion, so concurrent renewals of this table
         * run one after another.
         */
        @Synchronized
        @Throws(JSONException::class)
        fun massRenew(c: Context, jData: JSONArray) {
            // Parsing finishes before the database opens, so a missing key, or a carton that
            // cannot be read as an int, throws JSONException and nothing is deleted.
            val data = java.util.ArrayList<ModelSku>()
            for (i in 0 until jData.length()) {
                val o = ModelSku()
                o.id = jData.getJSONObject(i).getString("id")
                o.brand_id = jData.getJSONObject(i).getString("brand_id")
                o.name = jData.getJSONObject(i).getString("name")
                o.urutan = jData.getJSONObject(i).getString("urutan")
                o.carton = jData.getJSONObject(i).getInt("carton")
                o.logo = jData.getJSONObject(i).getString("logo")
                o.satuan = jData.getJSONObject(i).getString("satuan")

                data.add(o)
            }

            val db = MyDatabase(c).writableDatabase

            // The clear and the inserts commit as one batch. An exception skips
            // setTransactionSuccessful, so endTransaction rolls all of them back.
            db.beginTransaction()
            try {
                db.execSQL("delete from " + table + ";")
                // An empty array leaves only the delete, so the table ends empty and the
                // transaction still commits.
                if (data.size > 0) {
                    val sql = "insert into $table ('id','brand_id','name','urutan','carton','logo','satuan') values (?,?,?,?,?,?,?);"
                    for (i in data.indices) {
                        db.execSQL(sql, arrayOf<Any?>(
                                data[i].id,
                                data[i].brand_id,
                                data[i].name,
                                data[i].urutan,
                                data[i].carton,
                                data[i].logo,
                                data[i].satuan))
                    }
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
                db.close()
            }
        }

        /**
         * An empty table gives an empty list, because moveToFirst finds no row and isAfterLast is
         * already true.
         */
        fun all(c: Context): java.util.ArrayList<ModelSku> {
            val data = java.util.ArrayList<ModelSku>()
            val db = MyDatabase(c).readableDatabase
            val cr = db.rawQuery("select * from " + table, null)
            cr.moveToFirst()
            while (!cr.isAfterLast) {
                val o = ModelSku()
                o.id = cr.getString(cr.getColumnIndex("id"))
                o.brand_id = cr.getString(cr.getColumnIndex("brand_id"))
                o.name = cr.getString(cr.getColumnIndex("name"))
                o.urutan = cr.getString(cr.getColumnIndex("urutan"))
                o.carton = cr.getInt(cr.getColumnIndex("carton"))
                o.logo = cr.getString(cr.getColumnIndex("logo"))
                o.satuan = cr.getString(cr.getColumnIndex("satuan"))

                data.add(o)
                cr.moveToNext()
            }
            cr.close()
            db.close()

            return data
        }

        /**
         * Returns the brand's rows sorted by urutan, highest first; an unknown brand gives an
         * empty list.
         */
        fun getByBrandId(c: Context,brand_id:String): java.util.ArrayList<ModelSku> {
            val data = java.util.ArrayList<ModelSku>()
            val db = MyDatabase(c).readableDatabase
            val cr = db.rawQuery("select * from " + table +" where brand_id=? order by urutan desc", arrayOf(brand_id))
            cr.moveToFirst()
            while (!cr.isAfterLast) {
                val o = ModelSku()
                o.id = cr.getString(cr.getColumnIndex("id"))
                o.brand_id = cr.getString(cr.getColumnIndex("brand_id"))
                o.name = cr.getString(cr.getColumnIndex("name"))
                o.urutan = cr.getString(cr.getColumnIndex("urutan"))
                o.carton = cr.getInt(cr.getColumnIndex("carton"))
                o.logo = cr.getString(cr.getColumnIndex("logo"))
                o.satuan = cr.getString(cr.getColumnIndex("satuan"))

                data.add(o)
                cr.moveToNext()
            }
            cr.close()
            db.close()

            return data
        }

        /**
         * No match returns null. If several rows share the id, each one overwrites o, so the last
         * row read is returned.
         */
        fun getById(c: Context, id: String): ModelSku? {
            var o: ModelSku? = null
            val db = MyDatabase(c).readableDatabase
            val cr = db.rawQuery("select * from " + table + " where id=?", arrayOf(id))
            cr.moveToFirst()
            while (!cr.isAfterLast) {
                o = ModelSku()
                o.id = cr.getString(cr.getColumnIndex("id"))
                o.brand_id = cr.getString(cr.getColumnIndex("brand_id"))
                o.name = cr.getString(cr.getColumnIndex("name"))
                o.urutan = cr.getString(cr.getColumnIndex("urutan"))
                o.carton = cr.getInt(cr.getColumnIndex("carton"))
                o.logo = cr.getString(cr.getColumnIndex("logo"))
                o.satuan = cr.getString(cr.getColumnIndex("satuan"))

                cr.moveToNext()
            }
            cr.close()
            db.close()
            return o
        }

        /**
         * Clears the table outside any transaction and without the massRenew lock.
         */
        fun deleteAll(c: Context) {
            val db = MyDatabase(c).writableDatabase
            db.execSQL("delete from $table")
            db.close()
        }
    }
}
