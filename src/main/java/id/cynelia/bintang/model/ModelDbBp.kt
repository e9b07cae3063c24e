/*
 * Keeps string key/value pairs in the db_bp table and reads them back as ModelDbBp objects. insert
 * replaces a single pair by key, and massRenew parses a JSON array of "key"/"value" objects and
 * then clears and refills the table in one transaction. all and getByKey read rows back by column
 * name. Each method opens its own database through MyDatabase and closes it before returning.
 */
package id.cynelia.bintang.model

import android.content.ContentValues
import android.content.Context

import id.cynelia.bintang.helper.MyDatabase

import java.io.IOException
import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONException

class ModelDbBp {
    /**
     * Key used by insert, delete and getByKey; insert applies !! to it, so it must be set before
     * insert is called.
     */
    var m_key: String? = null
    var m_value: String? = null

    /**
     * Replace-by-key: any row with the same m_key is looked up and deleted, then the new pair is
     * inserted, each step on a separate database handle. It returns true unless something throws.
     */
    fun insert(c: Context?): Boolean {
        var selected: ModelDbBp? = ModelDbBp.getByKey(c!!, this.m_key!!)
        if (selected != null) {
            selected.delete(c)
        }
        val db = MyDatabase(c).writableDatabase

        var q = ContentValues()
        q.put("m_key", this.m_key)
        q.put("m_value", this.m_value)

        db.insert(ModelDbBp.table, null, q)
        db.close()
        return true
    }

    private fun delete(c: Context) {
        val db = MyDatabase(c).writableDatabase
        db.execSQL("delete from " + ModelDbBp.table + " where m_key = ?", arrayOf<Any?>(this.m_key))
        db.close()
    }

    companion object {
        /**
         * The name is put into the SQL text itself; the keys and values are bound as parameters.
         */
        private var table = "db_bp"

        // Replaces all rows of the table with the ones in jData
        @Synchronized
        @Throws(IOException::class, JSONException::class)
        fun massRenew(c: Context, jData: JSONArray) {
            // Parsing finishes before the database opens, so a JSONException from a missing "key"
            // or "value" leaves the table unchanged.
            val template = ArrayList<ModelDbBp>()
            // An empty array gives the range 0..-1, so no objects are built.
            for (i in 0..(jData.length() - 1)) {
                val tmp = ModelDbBp()
                // The JSON field "key" fills m_key, and "value" fills m_value.
                tmp.m_key = jData.getJSONObject(i).getString("key")
                // The value is stored as received; the insert below binds it as a parameter.
                tmp.m_value = jData.getJSONObject(i).getString("value")

                template.add(tmp)
            }

            val db = MyDatabase(c).writableDatabase

            // One transaction for the clear and all inserts. A throw inside ends it unmarked, so
            // the old rows are kept and none of the new ones are.
            db.beginTransaction()
            try {
                db.execSQL("delete from " + ModelDbBp.table + ";")
                // When template is empty the table is only cleared, so an empty array commits an
                // empty table.
                if (template.size > 0) {
                    val query = "insert into " + ModelDbBp.table + " ('m_key','m_value') values (?,?);"
                    for (h in 0..(template.size - 1)) {
                        db.execSQL(query, arrayOf<Any?>(template[h].m_key, template[h].m_value))
                    }
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
                db.close()
            }
        }

        /**
         * Returns all pairs, or an empty list when the table is empty; there is no ORDER BY, so
         * the order is not fixed.
         */
        fun all(c: Context): ArrayList<ModelDbBp> {
            var tmpArr = ArrayList<ModelDbBp>()

            val db = MyDatabase(c).readableDatabase
            val cursor = db.rawQuery("select * from " + ModelDbBp.table, null)

            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val tmpObj = ModelDbBp()
                tmpObj.m_key = cursor.getString(cursor.getColumnIndex("m_key"))
                tmpObj.m_value = cursor.getString(cursor.getColumnIndex("m_value"))
                tmpArr.add(tmpObj)
                cursor.moveToNext()
            }
            cursor.close()
            db.close()
            return tmpArr
        }

        /**
         * Returns null when no row has this key; if there are duplicates, the last row the cursor
         * reaches wins.
         */
        fun getByKey(c: Context, m_key: String): ModelDbBp? {
            var tmpObj: ModelDbBp? = null

            val db = MyDatabase(c).readableDatabase
            val cursor = db.rawQuery("select * from " + ModelDbBp.table + " where m_key=?", arrayOf(m_key))

            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                tmpObj = ModelDbBp()
                tmpObj.m_key = cursor.getString(cursor.getColumnIndex("m_key"))
                tmpObj.m_value = cursor.getString(cursor.getColumnIndex("m_value"))

                cursor.moveToNext()
            }
            cursor.close()
            db.close()
            return tmpObj
        }

        /**
         * Removes every pair in one statement, outside any transaction.
         */
        fun deleteAll(c: Context) {
            val db = MyDatabase(c).writableDatabase
            db.execSQL("delete from " + ModelDbBp.table)
            db.close()
        }
    }
}
