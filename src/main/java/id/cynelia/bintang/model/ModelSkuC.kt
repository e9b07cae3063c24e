/*
 * Keeps a local SQLite table of SKU records in step with JSON data. massRenew parses a whole
 * JSONArray into objects first, then empties and refills the table in one transaction. insert
 * replaces a single row: it looks up and deletes any match through getById, then inserts. all,
 * getById and getByBrandId each walk a cursor and build objects column by column. Every method
 * opens its own MyDatabase handle and closes it before returning, so no connection is held between
 * calls.
 */
package id.cynelia.bintang.model

import android.content.ContentValues
import android.content.Context

import id.cynelia.bintang.helper.MyDatabase

import org.json.JSONArray
import org.json.JSONException

/**
 * Each field maps to the table column of the same name; carton is read and written as an integer,
 * the rest as strings.
 */
class ModelSkuC {
    var id: String? = null
    var brand_c_id: String? = null
    var name: String? = null
    var urutan: String? = null
    var carton: Int? = null
    var satuan: String? = null

    // Replaces any stored row with the same id
    fun insert(c: Context?): Boolean {
        // The !! on c and id throw NullPointerException when either is null, before any row is
        // touched.
        getById(c!!, id!!)?.delete(c)
        val db = MyDatabase(c).writableDatabase
        val values = ContentValues()
        values.put("id", id)
        values.put("brand_c_id", brand_c_id)
        values.put("name", name)
        values.put("urutan", urutan)
        values.put("carton", carton)
        values.put("satuan", satuan)
        db.insert(table, null, values)
        db.close()
        return true
    }

    /**
     * Called only from insert; removes every row whose id equals this object's id, binding the
     * value as a parameter.
     */
    private fun delete(c: Context) {
        val db = MyDatabase(c).writableDatabase
        db.execSQL("delete from $table where id = ?", arrayOf<Any?>(id))
        db.close()
    }

    companion object {

        /**
         * Table name shared by every query here; it is joined into the SQL text rather than bound.
         */
        private var table = "sku_c"

        /**
         * Synchronized on the companion object, so two massRenew calls cannot interleave their
         * clear and refill; the other methods take no lock.
         */
        @kotlin.jvm.Synchronized
        @Throws(JSONException::class)
        fun massRenew(c: Context, jData: JSONArray) {
            // All JSON is parsed before the database opens, so a missing key or a non-integer
            // carton throws JSONException and leaves the stored rows unchanged.
            val list = ArrayList<ModelSkuC>()
            for (i in 0 until jData.length()) {
                val model = ModelSkuC()
                model.id = jData.getJSONObject(i).getString("id")
                model.brand_c_id = jData.getJSONObject(i).getString("brand_c_id")
                model.name = jData.getJSONObject(i).getString("name")
                model.urutan = jData.getJSONObject(i).getString("urutan")
                model.carton = jData.getJSONObject(i).getInt("carton")
                model.satuan = jData.getJSONObject(i).getString("satuan")
                list.add(model)
            }

            val db = MyDatabase(c).writableDatabase
            // The clear and all inserts commit together. If any insert throws, endTransaction
            // without setTransactionSuccessful rolls back the clear and every insert.
            db.beginTransaction()
            try {
                db.execSQL("delete from $table;")
                // With an empty array the table is only cleared, and that empty state is
                // committed.
                if (list.size > 0) {
                    // Rows are inserted with bound values inside a single transaction
                    val strQuery = "insert into "+ table +" ('id','brand_c_id','name','urutan','carton','satuan') values (?,?,?,?,?,?);"
                    for (s in list) {
                        db.execSQL(strQuery, arrayOf<Any?>(s.id, s.brand_c_id, s.name, s.urutan, s.carton, s.satuan))
                    }
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
                db.close()
            }
        }

        fun deleteAll(c: Context) {
            val db = MyDatabase(c).writableDatabase
            db.execSQL("delete from " + table)
            db.close()
        }

        fun all(c: Context): ArrayList<ModelSkuC> {
            val list = ArrayList<ModelSkuC>()
            val db = MyDatabase(c).readableDatabase
            val cursor = db.rawQuery("select * from $table", null)
            // On an empty result moveToFirst fails and isAfterLast is already true, so the loop is
            // skipped and an empty list comes back.
            cursor.moveToFirst()
            while (cursor.isAfterLast == false){
                val model = ModelSkuC()
                model.id = cursor.getString(cursor.getColumnIndex("id"))
                model.brand_c_id = cursor.getString(cursor.getColumnIndex("brand_c_id"))
                model.name = cursor.getString(cursor.getColumnIndex("name"))
                model.urutan = cursor.getString(cursor.getColumnIndex("urutan"))
                model.carton = cursor.getInt(cursor.getColumnIndex("carton"))
                model.satuan = cursor.getString(cursor.getColumnIndex("satuan"))
                list.add(model)
                cursor.moveToNext()
            }
            cursor.close()
            db.close()
            return list
        }

        fun getById(c: Context, id: String): ModelSkuC? {
            var model: ModelSkuC? = null
            val db = MyDatabase(c).readableDatabase
            val cursor = db.rawQuery("select * from $table where id=?", arrayOf(id))
            cursor.moveToFirst()
            // If several rows share the id, each pass overwrites model and the last row read wins;
            // with no match the method returns null.
            while (cursor.isAfterLast == false){
                model = ModelSkuC()
                model.id = cursor.getString(cursor.getColumnIndex("id"))
                model.brand_c_id = cursor.getString(cursor.getColumnIndex("brand_c_id"))
                model.name = cursor.getString(cursor.getColumnIndex("name"))
                model.urutan = cursor.getString(cursor.getColumnIndex("urutan"))
                model.carton = cursor.getInt(cursor.getColumnIndex("carton"))
                model.satuan = cursor.getString(cursor.getColumnIndex("satuan"))
                cursor.moveToNext()
            }
            cursor.close()
            db.close()
            return model
        }

        fun getByBrandId(c: Context, brand_id: String): ArrayList<ModelSkuC> {
            val list = ArrayList<ModelSkuC>()
            val db = MyDatabase(c).readableDatabase
            // No ORDER BY is given, so rows come back in whatever order SQLite returns them, not
            // sorted by urutan.
            val cursor = db.rawQuery("select * from $table where brand_c_id=?", arrayOf(brand_id))
            cursor.moveToFirst()
            while (cursor.isAfterLast == false){
                val model = ModelSkuC()
                model.id = cursor.getString(cursor.getColumnIndex("id"))
                model.brand_c_id = cursor.getString(cursor.getColumnIndex("brand_c_id"))
                model.name = cursor.getString(cursor.getColumnIndex("name"))
                model.urutan = cursor.getString(cursor.getColumnIndex("urutan"))
                model.carton = cursor.getInt(cursor.getColumnIndex("carton"))
                model.satuan = cursor.getString(cursor.getColumnIndex("satuan"))
                list.add(model)
                cursor.moveToNext()
            }
            cursor.close()
            db.close()
            return list
        }

    }
}
