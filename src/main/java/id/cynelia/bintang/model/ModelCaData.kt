/*
 * Maps rows of the ca_data table to objects with nine nullable string fields, and every method
 * opens its own database through MyDatabase and closes it before a normal return. Single writes go
 * through insert, which looks up the row by id, deletes it if found, then inserts the object's
 * values. Bulk writes go through massRenew, which parses a whole JSON array first and then clears
 * and refills the table inside one transaction. The readers step a cursor from first row to
 * past-last and copy each column by name into a new object, so column names must match between the
 * writers and the readers.
 */
package id.cynelia.bintang.model

import android.content.ContentValues
import android.content.Context

import id.cynelia.bintang.helper.MyDatabase

import java.io.IOException
import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONException

class ModelCaData {
    /**
     * Lookup key for insert, delete and getById; insert dereferences it with !!, so calling insert
     * while it is null throws NullPointerException before any database work.
     */
    var id: String? = null
    var brand_c_id: String? = null
    var promo_type: String? = null
    var description: String? = null
    var img_posm: String? = null
    var img_act: String? = null
    var location_id: String? = null
    var periode_1: String? = null
    var periode_2: String? = null

    /**
     * Works as replace-by-id: getById, delete and the final insert each open and close their own
     * database handle in turn. Returns true whenever it doesn't throw; the row id returned by
     * db.insert is not used.
     */
    fun insert(c: Context?): Boolean {
        // Deleting the existing row first keeps this path to one row per id; calling insert twice
        // with id "7" leaves one row holding the second call's values.
        var selected: ModelCaData? = ModelCaData.getById(c!!, id!!)
        if(selected != null) {
            selected.delete(c)
        }
        val db = MyDatabase(c).writableDatabase

        // These keys must match the column names the readers pass to getColumnIndex, or the
        // readers will not find the values written here.
        var q = ContentValues()
        q.put("id", this.id)
        q.put("brand_c_id", this.brand_c_id)
        q.put("promo_type", this.promo_type)
        q.put("description", this.description)
        q.put("img_posm", this.img_posm)
        q.put("img_act", this.img_act)
        q.put("location_id", this.location_id)
        q.put("periode_1", this.periode_1)
        q.put("periode_2", this.periode_2)

        db.insert(ModelCaData.table, null, q)

        db.close()
        return true
    }

    /**
     * Removes every row whose id equals this object's id; only insert calls it, on the object
     * returned by getById.
     */
    private fun delete(c: Context) {
        val db = MyDatabase(c).writableDatabase
        db.execSQL("delete from " + ModelCaData.table + " where id = ?", arrayOf<Any?>(this.id))
        db.close()
    }

    companion object {

        /**
         * Concatenated into every SQL string as text, while row values are always passed as bound
         * parameters.
         */
        private  var table = "ca_data"

        // Replaces all rows of the table with the ones in jData
        @Synchronized
        @Throws(IOException::class, JSONException::class)
        fun massRenew(c: Context, jData: JSONArray) {
            // The whole array is parsed before the database is opened, so a missing key (getString
            // throws JSONException) or a non-object element fails here, and the existing rows are
            // left untouched.
            val template = ArrayList<ModelCaData>()
            // For an empty array the range is 0..-1, which has no elements, so template stays
            // empty.
            for (i in 0..(jData.length() - 1)) {
                val tmp = ModelCaData()
                tmp.id = jData.getJSONObject(i).getString("id")
                tmp.brand_c_id = jData.getJSONObject(i).getString("brand_c_id")
                // The promo_type column is filled from the JSON key "full_text"; every other field
                // reads a key with the same name as its column.
                tmp.promo_type = jData.getJSONObject(i).getString("full_text")
                // Every value is stored as received; the insert below binds it as a parameter,
                // and the readers below hand it back unchanged.
                tmp.description = jData.getJSONObject(i).getString("description")
                tmp.img_posm = jData.getJSONObject(i).getString("img_posm")
                tmp.img_act = jData.getJSONObject(i).getString("img_act")
                tmp.location_id = jData.getJSONObject(i).getString("location_id")
                tmp.periode_1 = jData.getJSONObject(i).getString("periode_1")
                tmp.periode_2 = jData.getJSONObject(i).getString("periode_2")

                template.add(tmp)
            }

            val db = MyDatabase(c).writableDatabase

            // The clear and all inserts share one transaction. If any execSQL throws,
            // endTransaction runs without setTransactionSuccessful, so the old rows are kept and
            // none of the new rows are. Bulk loads also commit once rather than per row.
            db.beginTransaction()
            try {
                db.execSQL("delete from " + ModelCaData.table + ";")
                // With an empty template only the delete runs, so an empty array leaves the table
                // empty once the transaction commits.
                if (template.size > 0) {
                    // Column order here must match the order of the nine values in the bind array
                    // below.
                    val query = "insert into " + ModelCaData.table + " ('id','brand_c_id','promo_type','description','img_posm','img_act','location_id','periode_1','periode_2') " +
                            "values (?,?,?,?,?,?,?,?,?);"
                    for (h in 0..(template.size - 1)) {
                        db.execSQL(query, arrayOf<Any?>(template[h].id, template[h].brand_c_id, template[h].promo_type, template[h].description, template[h].img_posm, template[h].img_act, template[h].location_id, template[h].periode_1, template[h].periode_2))
                    }
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
                db.close()
            }
        }

        /**
         * Returns every row whose location_id equals the argument, or an empty list. On an empty
         * cursor isAfterLast is already true, so the loop body never runs.
         */
        fun getByLocationId(c: Context, location_id: String): ArrayList<ModelCaData> {
            var tmpArr = ArrayList<ModelCaData>()

            val db = MyDatabase(c).readableDatabase
            val cursor = db.rawQuery("select * from " + ModelCaData.table + " where location_id=?", arrayOf(location_id))

            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val tmpObj = ModelCaData()
                tmpObj.id = cursor.getString(cursor.getColumnIndex("id"))
                tmpObj.brand_c_id = cursor.getString(cursor.getColumnIndex("brand_c_id"))
                tmpObj.promo_type = cursor.getString(cursor.getColumnIndex("promo_type"))
                tmpObj.description = cursor.getString(cursor.getColumnIndex("description"))
                tmpObj.img_posm = cursor.getString(cursor.getColumnIndex("img_posm"))
                tmpObj.img_act = cursor.getString(cursor.getColumnIndex("img_act"))
                tmpObj.location_id = cursor.getString(cursor.getColumnIndex("location_id"))
                tmpObj.periode_1 = cursor.getString(cursor.getColumnIndex("periode_1"))
                tmpObj.periode_2 = cursor.getString(cursor.getColumnIndex("periode_2"))
                tmpArr.add(tmpObj)
                cursor.moveToNext()
            }
            cursor.close()
            db.close()
            return tmpArr
        }

        /**
         * Returns every row of the table; there is no ORDER BY, so the query fixes no row order.
         */
        fun all(c: Context): ArrayList<ModelCaData> {
            var tmpArr = ArrayList<ModelCaData>()

            val db = MyDatabase(c).readableDatabase
            val cursor = db.rawQuery("select * from " + ModelCaData.table, null)

            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val tmpObj = ModelCaData()
                tmpObj.id = cursor.getString(cursor.getColumnIndex("id"))
                tmpObj.brand_c_id = cursor.getString(cursor.getColumnIndex("brand_c_id"))
                tmpObj.promo_type = cursor.getString(cursor.getColumnIndex("promo_type"))
                tmpObj.description = cursor.getString(cursor.getColumnIndex("description"))
                tmpObj.img_posm = cursor.getString(cursor.getColumnIndex("img_posm"))
                tmpObj.img_act = cursor.getString(cursor.getColumnIndex("img_act"))
                tmpObj.location_id = cursor.getString(cursor.getColumnIndex("location_id"))
                tmpObj.periode_1 = cursor.getString(cursor.getColumnIndex("periode_1"))
                tmpObj.periode_2 = cursor.getString(cursor.getColumnIndex("periode_2"))
                tmpArr.add(tmpObj)
                cursor.moveToNext()
            }
            cursor.close()
            db.close()
            return tmpArr
        }

        /**
         * Returns null when no row matches. If several rows share the id, each pass overwrites
         * tmpObj, so the last row the cursor visits is returned.
         */
        fun getById(c: Context, id: String): ModelCaData? {
            var tmpObj: ModelCaData? = null

            val db = MyDatabase(c).readableDatabase
            val cursor = db.rawQuery("select * from " + ModelCaData.table + " where id=?", arrayOf(id))

            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                tmpObj = ModelCaData()
                tmpObj.id = cursor.getString(cursor.getColumnIndex("id"))
                tmpObj.brand_c_id = cursor.getString(cursor.getColumnIndex("brand_c_id"))
                tmpObj.promo_type = cursor.getString(cursor.getColumnIndex("promo_type"))
                tmpObj.description = cursor.getString(cursor.getColumnIndex("description"))
                tmpObj.img_posm = cursor.getString(cursor.getColumnIndex("img_posm"))
                tmpObj.img_act = cursor.getString(cursor.getColumnIndex("img_act"))
                tmpObj.location_id = cursor.getString(cursor.getColumnIndex("location_id"))
                tmpObj.periode_1 = cursor.getString(cursor.getColumnIndex("periode_1"))
                tmpObj.periode_2 = cursor.getString(cursor.getColumnIndex("periode_2"))

                cursor.moveToNext()
            }
            cursor.close()
            db.close()
            return tmpObj
        }

        /**
         * Clears the table in one statement with no transaction and no check on the row count.
         */
        fun deleteAll(c: Context) {
            val db = MyDatabase(c).writableDatabase
            db.execSQL("delete from " + ModelCaData.table)
            db.close()
        }
    /**
     * Counts matching rows by stepping the cursor one row at a time, so it gives the same number
     * as getByLocationId(...).size; three rows with location_id "5" give 3.
     */
    fun getCountByLocation(c: Context, location_id: String): Int{
        var cnt = 0
        val db = MyDatabase(c).readableDatabase
        val cursor = db.rawQuery("select * from " + ModelCaData.table + " where location_id=?", arrayOf(location_id))
        cursor.moveToFirst()
        while (!cursor.isAfterLast){
            cnt++
            cursor.moveToNext()
        }
        cursor.close()
        db.close()
        return cnt
        }
    }
}
