/*
 * Keeps a local SQLite table of POSM records in step with JSON data and reads them back as
 * ModelPosm objects. A whole JSON array replaces the table in one transaction through massRenew. A
 * single object replaces its own row by id through insert. The companion functions open a fresh
 * MyDatabase for each call and close it before returning, so no connection stays open between
 * calls. Readers filter by id or by target_id and type, or count rows per target.
 */
package id.cynelia.bintang.model

import android.content.ContentValues
import android.content.Context

import id.cynelia.bintang.helper.MyDatabase

import java.io.IOException

import org.json.JSONArray
import org.json.JSONException

/**
 * Each instance holds one row as nullable strings, so any column missing from a source is kept as
 * null rather than as a default.
 */
class ModelPosm {
    var id: String? = null
    var target_id: String? = null
    var type: String? = null
    var posm_type: String? = null
    var description: String? = null
    var filename: String? = null
    var brand_c_id: String? = null
    var brand_id: String? = null

    /**
     * Used only by insert and delete on an instance; it holds the same table name as the
     * companion's tableName.
     */
    var table: String = "posm"
    /**
     * Stays null until insert sets it on a looked-up copy, and delete needs it set.
     */
    private var myDatabaseOpenHelper: MyDatabase? = null

    /**
     * Replaces by id: it looks up a row with this id, deletes it if found, then inserts this
     * object's values. Both context and id must be non-null, or the !! throws before the database
     * is touched. The method returns true whenever no exception is thrown.
     */
    fun insert(context: Context?) : Boolean{
        val existing = getById(context!!, id!!)
        if (existing != null) {
            // The copy from getById has no helper yet, and delete dereferences it with !!, so it
            // must be set first.
            existing.myDatabaseOpenHelper = MyDatabase(context)
            existing.delete()
        }

        val db = MyDatabase(context).writableDatabase

        val values = ContentValues()
        values.put("id",this@ModelPosm.id)
        values.put("target_id",this@ModelPosm.target_id)
        values.put("type",this@ModelPosm.type)
        values.put("posm_type",this@ModelPosm.posm_type)
        values.put("description",this@ModelPosm.description)
        values.put("filename",this@ModelPosm.filename)
        values.put("brand_c_id",this@ModelPosm.brand_c_id)
        values.put("brand_id",this@ModelPosm.brand_id)

        // Null fields are stored as SQL NULL, because ContentValues keeps a null value under its
        // key.
        db.insert(this@ModelPosm.table,null,values)

        db.close()
        return true
    }

    /**
     * Removes every row whose id equals this object's id, using the helper the caller set
     * beforehand.
     */
    private fun delete()  {
        val db = myDatabaseOpenHelper!!.writableDatabase

        val delete = "delete from " + table + " where id = ?"
        db.execSQL(delete, arrayOf<Any?>(id))
        db.close()

    }

    companion object{
        private var tableName = "posm"

        @Synchronized
        @Throws(IOException::class, JSONException::class)
        fun massRenew(c: Context, jData: JSONArray) {
            // Every entry is parsed before the database opens, so an entry without one of these
            // keys throws JSONException and leaves the table as it was.
            val data = ArrayList<ModelPosm>()
            // For an empty array the range 0..-1 is empty, so nothing is parsed, and the renew
            // below just clears the table.
            for (i in 0..(jData.length() - 1)) {
                val model = ModelPosm()
                model.id = jData.getJSONObject(i).getString("id")
                model.target_id = jData.getJSONObject(i).getString("target_id")
                model.type = jData.getJSONObject(i).getString("type")
                model.posm_type = jData.getJSONObject(i).getString("posm_type")
                model.description = jData.getJSONObject(i).getString("description")
                model.filename = jData.getJSONObject(i).getString("filename")
                model.brand_c_id = jData.getJSONObject(i).getString("brand_c_id")
                model.brand_id = jData.getJSONObject(i).getString("brand_id")
                data.add(model)
            }
            val myDb = MyDatabase(c)
            val db = myDb.writableDatabase

            // Putting the clear and all inserts in one transaction commits them together. Without
            // setTransactionSuccessful(), endTransaction() discards them, so the old rows are kept.
            db.beginTransaction()
            try {
                // Clears every row, including rows whose ids are not in the new data, so
                // afterwards the table holds only this array's entries.
                val delete = "delete from $tableName;"
                db.execSQL(delete)

                if (data.size > 0) {
                    val insert = "insert into " + tableName + " ('id','target_id','type','posm_type','description','filename','brand_c_id','brand_id') values (?,?,?,?,?,?,?,?)"
                    for (i in 0..(data.size - 1)) {
                        db.execSQL(insert, arrayOf<Any?>(data.get(i).id, data.get(i).target_id, data.get(i).type,
                            data.get(i).posm_type, data.get(i).description, data.get(i).filename, data.get(i).brand_c_id, data.get(i).brand_id))
                    }
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
                db.close()
            }
        }

        /**
         * Reads every row into a list in cursor order. An empty table leaves the cursor after its
         * last row at once, so the list comes back empty.
         */
        fun all(c: Context): ArrayList<ModelPosm> {
            val data = ArrayList<ModelPosm>()
            val myDb = MyDatabase(c)
            val db = myDb.readableDatabase
            val sql = "select * from $tableName"
            val cursor = db.rawQuery(sql, null)
            cursor.moveToFirst()

            while (!cursor.isAfterLast) {
                val model = ModelPosm()
                // Columns are looked up by name, so the query result must contain a column called
                // id; the other columns follow the same rule.
                model.id = cursor.getString(cursor.getColumnIndex("id"))
                model.target_id = cursor.getString(cursor.getColumnIndex("target_id"))
                model.type = cursor.getString(cursor.getColumnIndex("type"))
                model.posm_type = cursor.getString(cursor.getColumnIndex("posm_type"))
                model.description = cursor.getString(cursor.getColumnIndex("description"))
                model.filename = cursor.getString(cursor.getColumnIndex("filename"))
                model.brand_c_id = cursor.getString(cursor.getColumnIndex("brand_c_id"))
                model.brand_id = cursor.getString(cursor.getColumnIndex("brand_id"))
                data.add(model)
                cursor.moveToNext()
            }
            cursor.close()
            db.close()

            return data
        }

        /**
         * Returns the rows whose target_id and type both equal the given strings exactly, or an
         * empty list if none match.
         */
        fun getByTargetIdType(c: Context, targetId: String, type: String): ArrayList<ModelPosm> {
            val data = ArrayList<ModelPosm>()
            val myDb = MyDatabase(c)
            val db = myDb.readableDatabase
            val sql = "select * from $tableName where target_id=? and type=?"
            val cursor = db.rawQuery(sql, arrayOf(targetId, type))
            cursor.moveToFirst()

            while (!cursor.isAfterLast) {
                val model = ModelPosm()
                model.id = cursor.getString(cursor.getColumnIndex("id"))
                model.target_id = cursor.getString(cursor.getColumnIndex("target_id"))
                model.type = cursor.getString(cursor.getColumnIndex("type"))
                model.posm_type = cursor.getString(cursor.getColumnIndex("posm_type"))
                model.description = cursor.getString(cursor.getColumnIndex("description"))
                model.filename = cursor.getString(cursor.getColumnIndex("filename"))
                model.brand_c_id = cursor.getString(cursor.getColumnIndex("brand_c_id"))
                model.brand_id = cursor.getString(cursor.getColumnIndex("brand_id"))
                data.add(model)
                cursor.moveToNext()
            }
            cursor.close()
            db.close()

            return data
        }

        /**
         * Each matching row overwrites model, so if several rows share this id the last one read
         * is returned; with no match the result is null.
         */
        fun getById(c: Context, id: String): ModelPosm? {
            var model: ModelPosm? = null
            val myDb = MyDatabase(c)
            val db = myDb.readableDatabase
            val sql = "select * from $tableName where id=?"
            val cursor = db.rawQuery(sql, arrayOf(id))
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                model = ModelPosm()
                model.id = cursor.getString(cursor.getColumnIndex("id"))
                model.target_id = cursor.getString(cursor.getColumnIndex("target_id"))
                model.type = cursor.getString(cursor.getColumnIndex("type"))
                model.posm_type = cursor.getString(cursor.getColumnIndex("posm_type"))
                model.description = cursor.getString(cursor.getColumnIndex("description"))
                model.filename = cursor.getString(cursor.getColumnIndex("filename"))
                model.brand_c_id = cursor.getString(cursor.getColumnIndex("brand_c_id"))
                model.brand_id = cursor.getString(cursor.getColumnIndex("brand_id"))
                cursor.moveToNext()
            }
            cursor.close()
            db.close()
            return model
        }

        fun deleteAll(c: Context){
            //access database
            val myDb = MyDatabase(c)
            val db = myDb.writableDatabase

            val delete = "delete from $tableName"
            db.execSQL(delete)
            db.close()
        }

        /**
         * Counts by stepping through every matching row, so 3 rows for a target give 3 and none
         * give 0.
         */
        fun getCountByTarget(c: Context, target_id: String): Int {
            val myDb = MyDatabase(c)
            val db = myDb.readableDatabase
            val sql = "select * from $tableName where target_id=?"
            var result = 0
            val cursor = db.rawQuery(sql, arrayOf(target_id))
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
